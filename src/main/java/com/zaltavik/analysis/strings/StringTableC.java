/*
 * Ten package-private static accessors each return StringDecoder.decode applied to a new int array
 * and an int argument, with no stored copy. Each call therefore rebuilds the array and decodes
 * again. The arrays in this table hold between four and fifteen elements. Callers that need a
 * value repeatedly can hold on to the result instead of calling again.
 */
package com.zaltavik.analysis.strings;

/**
 * String table group C.
 * Each method decodes its string on every call.
 */
class StringTableC {

    /**
     * The int array and the int after it form one input pair for StringDecoder.decode. Editing
     * either one changes what this method returns, and nothing else in the table shares them.
     */
    static String value1() {
        return StringDecoder.decode(new int[]{
                3228824, 22586666, 11713333, 46675515, 65686648,
                46166606, 28355225, 62581112, 81927756, 78206582,
                98057847
        }, 196);
    }

    static String value2() {
        return StringDecoder.decode(new int[]{
                13704420, 24063345, 36619720, 40565570, 80405555,
                6942218, 87485555, 50185580, 55297735, 96663333,
                48826660
        }, 484);
    }

    static String value3() {
        return StringDecoder.decode(new int[]{
                71177784, 78931114, 42027777, 23885545, 65962222,
                37834464, 53055525, 55068888, 677770, 40519675,
                87994404, 6511121
        }, 91);
    }

    static String value4() {
        return StringDecoder.decode(new int[]{
                38816672, 90154456, 25014444, 1218872, 9385555,
                12478928, 94754420, 734444, 34946660, 58134332,
                5267819, 96899882, 37389603
        }, 308);
    }

    static String value5() {
        return StringDecoder.decode(new int[]{
                98651112, 22925485, 32555495, 5461107, 69684388,
                15697721, 7766606, 37201078, 42705485, 62719981,
                31145505
        }, 507);
    }

    static String value6() {
        return StringDecoder.decode(new int[]{
                34638824, 72359873, 76944436, 43759909, 32084260,
                42917693, 4154396, 49307777, 64641117, 55801110,
                85366696, 65612146, 79662200
        }, 326);
    }

    static String value7() {
        return StringDecoder.decode(new int[]{
                58358928, 20249936, 10202210, 59532228, 62624400,
                46461080, 68636582, 48222228, 51407812, 69793363,
                28241078, 24063291, 60764436, 87329909
        }, 133);
    }

    /**
     * At fifteen elements this is the longest array in the table; its length is fixed by the
     * initializer, so decode always receives the same input.
     */
    static String value8() {
        return StringDecoder.decode(new int[]{
                53811116, 87465520, 69835525, 94461114, 92069900,
                57381080, 20212194, 27962228, 74991116, 4276726,
                50661084, 6984444, 38492214, 14205505, 73282220
        }, 249);
    }

    static String value9() {
        return StringDecoder.decode(new int[]{
                21071115, 57179900, 51707749, 23983258, 98114404,
                18867798, 81487805, 81828840, 25886666, 51439990
        }, 426);
    }

    /**
     * The shortest array here, four elements, paired with its own int argument like every other
     * accessor.
     */
    static String value10() {
        return StringDecoder.decode(new int[]{
                73734412, 78324412, 79627735, 69858800
        }, 92);
    }
}
