/**
 * Plain holder of integer tallies for links, roots and sentences, all starting at zero.
 */
class TMatch {
    public int goldlink = 0;
    public int matchlink = 0;
    public int hypolink = 0;
    public int goldroot = 0;
    public int matchroot = 0;
    public int hyporoot = 0;
    public int sentences = 0;
    public int rootallmatch = 0;
}
