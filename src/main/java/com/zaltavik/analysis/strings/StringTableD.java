/*
 * Ten package-private static accessors each hand StringDecoder.decode a newly created int array
 * and an int, and return its result. Nothing is stored between calls, so each call rebuilds the
 * array and repeats the decode. The arrays here hold between two and thirteen elements. A caller
 * that needs a value often can keep the returned string rather than calling again.
 */
package com.zaltavik.analysis.strings;

/**
 * String table group D.
 * Each method decodes its string on every call.
 */
class StringTableD {

    /**
     * Thirteen elements, the longest array in this table; the returned string depends only on this
     * array together with the int that follows it.
     */
    static String value1() {
        return StringDecoder.decode(new int[]{
                11528832, 62701097, 88623324, 49386666, 87457679,
                79614448, 22951112, 73441115, 43415510, 13199972,
                82845605, 30549909, 60803342
        }, 74);
    }

    static String value2() {
        return StringDecoder.decode(new int[]{
                4958776, 4878896, 49725560, 29996438, 10215500
        }, 566);
    }

    static String value3() {
        return StringDecoder.decode(new int[]{
                77879891, 89034448, 91377511, 4114400
        }, 597);
    }

    static String value4() {
        return StringDecoder.decode(new int[]{
                19352224, 9104432, 25503291, 7765605, 18936606,
                20411114, 21506438, 32443300
        }, 11);
    }

    static String value5() {
        return StringDecoder.decode(new int[]{
                83228896, 14608864, 4553291, 1084484, 58433303,
                37495570, 39332152, 49997707, 44202236, 72907707,
                30443324
        }, 40);
    }

    static String value6() {
        return StringDecoder.decode(new int[]{
                45585560, 37378864, 56562194, 30605605, 3469909,
                29221114, 3517581, 164332, 68187735, 99953309,
                94659990
        }, 122);
    }

    /**
     * Only two elements, the shortest array in this table; it is paired with its own int exactly
     * as the other accessors are.
     */
    static String value7() {
        return StringDecoder.decode(new int[]{
                96727812, 20182230
        }, 491);
    }

    static String value8() {
        return StringDecoder.decode(new int[]{
                42056630, 88088920, 57804260, 5558936, 60094464,
                8354416
        }, 580);
    }

    static String value9() {
        return StringDecoder.decode(new int[]{
                46454400, 30816630, 14765560, 60958864, 47391097,
                77816726, 49235390, 986582, 78377763, 73165505
        }, 237);
    }

    static String value10() {
        return StringDecoder.decode(new int[]{
                566594, 73702232, 69613345
        }, 279);
    }
}
