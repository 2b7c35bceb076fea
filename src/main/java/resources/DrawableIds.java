/*
 * Holds a table of integer constants in two groups; each field's value equals the hexadecimal
 * suffix of its name, so drawable7f07001a holds 0x7f07001a. The fields are public static but not
 * final, so any code can reassign them, and the compiler does not inline them at use sites.
 */
package resources;

/**
 * Declared abstract with no constructor or methods, so it cannot be instantiated directly and
 * serves only as a holder for the static fields.
 */
public abstract class DrawableIds {

    /**
     * This group runs from 0x7f07001a to 0x7f070020, then from 0x7f07007f to 0x7f07008b with 0x84,
     * 0x85, 0x88 and 0x89 absent.
     */
    public static int drawable7f07001a = 0x7f07001a;
    public static int drawable7f07001b = 0x7f07001b;
    public static int drawable7f07001c = 0x7f07001c;
    public static int drawable7f07001d = 0x7f07001d;
    public static int drawable7f07001e = 0x7f07001e;
    public static int drawable7f07001f = 0x7f07001f;
    public static int drawable7f070020 = 0x7f070020;
    public static int drawable7f07007f = 0x7f07007f;
    public static int drawable7f070080 = 0x7f070080;
    public static int drawable7f070081 = 0x7f070081;
    public static int drawable7f070082 = 0x7f070082;
    public static int drawable7f070083 = 0x7f070083;
    public static int drawable7f070086 = 0x7f070086;
    public static int drawable7f070087 = 0x7f070087;
    public static int drawable7f07008a = 0x7f07008a;
    public static int drawable7f07008b = 0x7f07008b;

    /**
     * This group covers 0x7f070000 to 0x7f070019 without gaps, so together with the first group
     * the range up to 0x7f070020 is complete; the upper-case hex letters below do not change the
     * values.
     */
    public static int drawable7f070000 = 0x7f070000;
    public static int drawable7f070001 = 0x7f070001;
    public static int drawable7f070002 = 0x7f070002;
    public static int drawable7f070003 = 0x7f070003;
    public static int drawable7f070004 = 0x7f070004;
    public static int drawable7f070005 = 0x7f070005;
    public static int drawable7f070006 = 0x7f070006;
    public static int drawable7f070007 = 0x7f070007;
    public static int drawable7f070008 = 0x7f070008;
    public static int drawable7f070009 = 0x7f070009;
    public static int drawable7f07000a = 0x7f07000A;
    public static int drawable7f07000b = 0x7f07000B;
    public static int drawable7f07000c = 0x7f07000C;
    public static int drawable7f07000d = 0x7f07000D;
    public static int drawable7f07000e = 0x7f07000E;
    public static int drawable7f07000f = 0x7f07000F;
    public static int drawable7f070010 = 0x7f070010;
    public static int drawable7f070011 = 0x7f070011;
    public static int drawable7f070012 = 0x7f070012;
    public static int drawable7f070013 = 0x7f070013;
    public static int drawable7f070014 = 0x7f070014;
    public static int drawable7f070015 = 0x7f070015;
    public static int drawable7f070016 = 0x7f070016;
    public static int drawable7f070017 = 0x7f070017;
    public static int drawable7f070018 = 0x7f070018;
    public static int drawable7f070019 = 0x7f070019;

}
