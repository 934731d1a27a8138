/*
 * Holds named constant int arrays, grouped by the kind of element each field name gives. The class
 * is abstract and declares only static fields, so its arrays are reached as AttrIds.attrsText and
 * the like. Each array lists its values in ascending order, so in every mixed array the values
 * near 16.8 million come before those above 2.1 billion. An element's index is its place in that
 * order, so inserting or removing a value shifts the index of every later entry in that array.
 * Many values recur across arrays, so editing one array leaves the same value unchanged in the
 * others.
 */
package app.resources;

public abstract class AttrIds {
    /**
     * Its first five entries match the first five of attrsChip, and it ends near the pair
     * 2130969520 and 2130969528, which also recur in attrsText, attrsMenu, attrsDrawer, attrsChip,
     * attrsBadge and attrsSwitch.
     */
    public static final int[] attrsBase = {
            16843039, 16843040, 16843840, 2130968659, 2130968684, 2130968685,
            2130968686, 2130968687, 2130968688, 2130968690, 2130968691, 2130968692,
            2130968693, 2130969104, 2130969291, 2130969292, 2130969293, 2130969430,
            2130969432, 2130969433, 2130969437, 2130969520, 2130969528, 2130969533};

    public static final int[] attrsIcon = {
            2130968739};

    /**
     * It shares 16843039 with attrsBase, attrsChip, attrsBadge and attrsSwitch, 16843237 with
     * attrsMenu, and 16842804 with attrsPreference and attrsNav.
     */
    public static final int[] attrsText = {
            16842804, 16842901, 16842904, 16842923, 16843039, 16843087,
            16843237, 2130968749, 2130968750, 2130968754, 2130968755, 2130968758,
            2130968759, 2130968760, 2130968762, 2130968763, 2130968764, 2130968765,
            2130968766, 2130968767, 2130968768, 2130968773, 2130968774, 2130968775,
            2130968777, 2130968787, 2130968788, 2130968789, 2130968790, 2130968791,
            2130968792, 2130968793, 2130969002, 2130969115, 2130969129, 2130969134,
            2130969498, 2130969520, 2130969528, 2130969539, 2130969692, 2130969702};

    public static final int[] attrsBar = {
            2130968783, 2130968786};

    public static final int[] attrsSlider = {
            2130968784, 2130969322, 2130969519};

    /**
     * attrsStyle holds only this array's first value.
     */
    public static final int[] attrsTheme = {
            2130968682, 2130968683};

    public static final int[] attrsStyle = {
            2130968682};

    public static final int[] attrsFrame = {
            16843017, 16843264, 2130969100};

    public static final int[] attrsLayout = {
            16843296, 16843916, 2130968974, 2130969547, 2130969548, 2130969549,
            2130969550};

    /**
     * Its entries 16843191 to 16843194 are also the first four values of attrsDialog.
     */
    public static final int[] attrsMenu = {
            16842964, 16843191, 16843192, 16843193, 16843194, 16843237,
            2130968659, 2130968660, 2130968900, 2130968984, 2130969128, 2130969130,
            2130969131, 2130969132, 2130969135, 2130969136, 2130969498, 2130969520,
            2130969528, 2130969591, 2130969592, 2130969747};

    public static final int[] attrsSpinner = {
            16842766, 2130968747, 2130969518, 2130969554};

    public static final int[] attrsTab = {
            16843277, 2130968659, 2130968926, 2130968927, 2130968928,
            2130968929, 2130969415, 2130969487, 2130969811, 2130969812, 2130969813};

    public static final int[] attrsDialog = {
            16843191, 16843192, 16843193, 16843194, 2130969159,
            2130969171, 2130969172, 2130969179, 2130969180, 2130969185};

    /**
     * Its values 2130968729 and 2130969786 make up all of attrsCheck.
     */
    public static final int[] attrsList = {
            16843015, 2130968719, 2130968721, 2130968723, 2130968724, 2130968729,
            2130968740, 2130968756, 2130969005, 2130969012, 2130969786};

    public static final int[] attrsCheck = {
            2130968729, 2130969786};

    public static final int[] attrsDrawer = {
            2130969520, 2130969528};

    /**
     * Shares its last two values with attrsPreference, which differs only in its first entry.
     */
    public static final int[] attrsPanel = {
            16843958, 16844159, 2130969268};

    public static final int[] attrsPreference = {
            16842804, 16844159, 2130969268};

    public static final int[] attrsSearch = {
            2130969287, 2130969289, 2130969408, 2130969600, 2130969733};

    public static final int[] attrsToolbar = {
            2130969322};

    public static final int[] attrsTooltip = {
            2130968689};

    public static final int[] attrsCard = {
            2130968895, 2130968896, 2130968897, 2130968898, 2130968899, 2130968901,
            2130968902, 2130968903, 2130968904, 2130968905};

    /**
     * Begins with the same five values as attrsBase and ends with the same pair, 2130969520 and
     * 2130969528.
     */
    public static final int[] attrsChip = {
            16843039, 16843040, 16843840, 2130968659, 2130968684, 2130968894,
            2130969520, 2130969528};

    public static final int[] attrsBadge = {
            16843039, 2130968610, 2130968633, 2130968656, 2130968659, 2130968660,
            2130968984, 2130969342, 2130969520, 2130969528};

    /**
     * Holds sixteen values: twelve from the smaller range, followed by four larger ones.
     */
    public static final int[] attrsRating = {
            16842901, 16842902, 16842903, 16842904, 16842906, 16842907,
            16843105, 16843106, 16843107, 16843108, 16843692, 16844165,
            2130969086, 2130969096, 2130969652, 2130969701};

    public static final int[] attrsProgress = {
            2130969696};

    /**
     * The largest array in the class; it also carries 16842766, the first value of attrsSpinner.
     */
    public static final int[] attrsSwitch = {
            16842766, 16842906, 16843039, 16843071, 16843088, 16843095,
            16843098, 2130968702, 2130968703, 2130968704, 2130968705, 2130968706,
            2130968707, 2130968708, 2130968709, 2130968710, 2130968711, 2130968712,
            2130968906, 2130968907, 2130968908, 2130968909, 2130968910, 2130968911,
            2130968914, 2130968915, 2130968992, 2130968993, 2130968994, 2130968995,
            2130968996, 2130968997, 2130968998, 2130968999, 2130969006, 2130969007,
            2130969008, 2130969009, 2130969010, 2130969011, 2130969013, 2130969014,
            2130969017, 2130969110, 2130969111, 2130969112, 2130969113, 2130969119,
            2130969120, 2130969121, 2130969122, 2130969441, 2130969442, 2130969443,
            2130969444, 2130969445, 2130969456, 2130969457, 2130969458, 2130969475,
            2130969476, 2130969477, 2130969520, 2130969528, 2130969572, 2130969573,
            2130969574, 2130969575, 2130969576, 2130969577, 2130969578, 2130969604,
            2130969605, 2130969606};

    public static final int[] attrsNav = {
            16842804, 2130969000, 2130969001};
}
