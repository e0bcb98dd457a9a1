/*
 * Groups fixed integer constants into eight nested holder classes, one per category, with no state
 * or behavior of their own. Callers read the constants directly; because they are compile-time
 * constants, Java inlines them into referencing code, so changing a value only takes effect once
 * those callers are recompiled. Within each nested class the values are consecutive from that
 * class's base. The second byte differs per class, running from 0x01 for Attr to 0x08 for Raw, so
 * no value repeats across the file.
 */
package org.soltetec.wintersunrpg;

public final class R2 {
/**
 * The private constructor stops the outer class from being instantiated; it exists only as a
 * namespace for the nested classes.
 */
private R2() {}

/**
 * Eleven constants follow the pattern ATTR_n = 0x7f010000 + (n - 1). For example, ATTR_11 is the
 * base plus 10, which is 0x7f01000a.
 */
public static final class Attr {
/**
 * Every nested class repeats this private constructor, so none of them can be instantiated and
 * they are only read statically.
 */
private Attr() {}
public static final int ATTR_1 = 0x7f010000;
public static final int ATTR_2 = 0x7f010001;
public static final int ATTR_3 = 0x7f010002;
public static final int ATTR_4 = 0x7f010003;
public static final int ATTR_5 = 0x7f010004;
public static final int ATTR_6 = 0x7f010005;
public static final int ATTR_7 = 0x7f010006;
public static final int ATTR_8 = 0x7f010007;
public static final int ATTR_9 = 0x7f010008;
public static final int ATTR_10 = 0x7f010009;
public static final int ATTR_11 = 0x7f01000a;
}

/**
 * This class has a single constant, which sits exactly at its class base, 0x7f020000.
 */
public static final class Drawable2 {
private Drawable2() {}
public static final int DRAWABLE_1 = 0x7f020000;
}

/**
 * This is the largest group, with 52 constants following LAYOUT_n = 0x7f030000 + (n - 1).
 * LAYOUT_52 is therefore the base plus 51, which is 0x33, giving 0x7f030033. All values are
 * distinct, so a new entry stays unique only if it takes the next unused low value.
 */
public static final class Layout {
private Layout() {}
public static final int LAYOUT_1 = 0x7f030000;
public static final int LAYOUT_2 = 0x7f030001;
public static final int LAYOUT_3 = 0x7f030002;
public static final int LAYOUT_4 = 0x7f030003;
public static final int LAYOUT_5 = 0x7f030004;
public static final int LAYOUT_6 = 0x7f030005;
public static final int LAYOUT_7 = 0x7f030006;
public static final int LAYOUT_8 = 0x7f030007;
public static final int LAYOUT_9 = 0x7f030008;
public static final int LAYOUT_10 = 0x7f030009;
public static final int LAYOUT_11 = 0x7f03000a;
public static final int LAYOUT_12 = 0x7f03000b;
public static final int LAYOUT_13 = 0x7f03000c;
public static final int LAYOUT_14 = 0x7f03000d;
public static final int LAYOUT_15 = 0x7f03000e;
public static final int LAYOUT_16 = 0x7f03000f;
public static final int LAYOUT_17 = 0x7f030010;
public static final int LAYOUT_18 = 0x7f030011;
public static final int LAYOUT_19 = 0x7f030012;
public static final int LAYOUT_20 = 0x7f030013;
public static final int LAYOUT_21 = 0x7f030014;
public static final int LAYOUT_22 = 0x7f030015;
public static final int LAYOUT_23 = 0x7f030016;
public static final int LAYOUT_24 = 0x7f030017;
public static final int LAYOUT_25 = 0x7f030018;
public static final int LAYOUT_26 = 0x7f030019;
public static final int LAYOUT_27 = 0x7f03001a;
public static final int LAYOUT_28 = 0x7f03001b;
public static final int LAYOUT_29 = 0x7f03001c;
public static final int LAYOUT_30 = 0x7f03001d;
public static final int LAYOUT_31 = 0x7f03001e;
public static final int LAYOUT_32 = 0x7f03001f;
public static final int LAYOUT_33 = 0x7f030020;
public static final int LAYOUT_34 = 0x7f030021;
public static final int LAYOUT_35 = 0x7f030022;
public static final int LAYOUT_36 = 0x7f030023;
public static final int LAYOUT_37 = 0x7f030024;
public static final int LAYOUT_38 = 0x7f030025;
public static final int LAYOUT_39 = 0x7f030026;
public static final int LAYOUT_40 = 0x7f030027;
public static final int LAYOUT_41 = 0x7f030028;
public static final int LAYOUT_42 = 0x7f030029;
public static final int LAYOUT_43 = 0x7f03002a;
public static final int LAYOUT_44 = 0x7f03002b;
public static final int LAYOUT_45 = 0x7f03002c;
public static final int LAYOUT_46 = 0x7f03002d;
public static final int LAYOUT_47 = 0x7f03002e;
public static final int LAYOUT_48 = 0x7f03002f;
public static final int LAYOUT_49 = 0x7f030030;
public static final int LAYOUT_50 = 0x7f030031;
public static final int LAYOUT_51 = 0x7f030032;
public static final int LAYOUT_52 = 0x7f030033;
}

/**
 * Thirty-seven constants follow ID_n = 0x7f040000 + (n - 1). ID_37 is the base plus 36, which is
 * 0x24, giving 0x7f040024.
 */
public static final class Id {
private Id() {}
public static final int ID_1 = 0x7f040000;
public static final int ID_2 = 0x7f040001;
public static final int ID_3 = 0x7f040002;
public static final int ID_4 = 0x7f040003;
public static final int ID_5 = 0x7f040004;
public static final int ID_6 = 0x7f040005;
public static final int ID_7 = 0x7f040006;
public static final int ID_8 = 0x7f040007;
public static final int ID_9 = 0x7f040008;
public static final int ID_10 = 0x7f040009;
public static final int ID_11 = 0x7f04000a;
public static final int ID_12 = 0x7f04000b;
public static final int ID_13 = 0x7f04000c;
public static final int ID_14 = 0x7f04000d;
public static final int ID_15 = 0x7f04000e;
public static final int ID_16 = 0x7f04000f;
public static final int ID_17 = 0x7f040010;
public static final int ID_18 = 0x7f040011;
public static final int ID_19 = 0x7f040012;
public static final int ID_20 = 0x7f040013;
public static final int ID_21 = 0x7f040014;
public static final int ID_22 = 0x7f040015;
public static final int ID_23 = 0x7f040016;
public static final int ID_24 = 0x7f040017;
public static final int ID_25 = 0x7f040018;
public static final int ID_26 = 0x7f040019;
public static final int ID_27 = 0x7f04001a;
public static final int ID_28 = 0x7f04001b;
public static final int ID_29 = 0x7f04001c;
public static final int ID_30 = 0x7f04001d;
public static final int ID_31 = 0x7f04001e;
public static final int ID_32 = 0x7f04001f;
public static final int ID_33 = 0x7f040020;
public static final int ID_34 = 0x7f040021;
public static final int ID_35 = 0x7f040022;
public static final int ID_36 = 0x7f040023;
public static final int ID_37 = 0x7f040024;
}

/**
 * Eight constants run from 0x7f050000 through 0x7f050007, each one more than the one before.
 */
public static final class Color2 {
private Color2() {}
public static final int COLOR_1 = 0x7f050000;
public static final int COLOR_2 = 0x7f050001;
public static final int COLOR_3 = 0x7f050002;
public static final int COLOR_4 = 0x7f050003;
public static final int COLOR_5 = 0x7f050004;
public static final int COLOR_6 = 0x7f050005;
public static final int COLOR_7 = 0x7f050006;
public static final int COLOR_8 = 0x7f050007;
}

/**
 * Eight constants run from 0x7f060000 through 0x7f060007, the same layout as Color2 but with
 * second byte 0x06.
 */
public static final class Dimen {
private Dimen() {}
public static final int DIMEN_1 = 0x7f060000;
public static final int DIMEN_2 = 0x7f060001;
public static final int DIMEN_3 = 0x7f060002;
public static final int DIMEN_4 = 0x7f060003;
public static final int DIMEN_5 = 0x7f060004;
public static final int DIMEN_6 = 0x7f060005;
public static final int DIMEN_7 = 0x7f060006;
public static final int DIMEN_8 = 0x7f060007;
}

/**
 * Two constants, 0x7f070000 and 0x7f070001.
 */
public static final class Menu2 {
private Menu2() {}
public static final int MENU_1 = 0x7f070000;
public static final int MENU_2 = 0x7f070001;
}

/**
 * This is the last group, with two constants, 0x7f080000 and 0x7f080001, using the highest second
 * byte in the file.
 */
public static final class Raw {
private Raw() {}
public static final int RAW_1 = 0x7f080000;
public static final int RAW_2 = 0x7f080001;
}
}
