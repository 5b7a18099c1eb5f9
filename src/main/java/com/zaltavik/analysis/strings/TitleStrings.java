/*
 * Provides ten short Strings through static methods that each call StringDecoder.decode once with
 * an inline int array and an int constant and return its result. The arrays here are short, one to
 * five entries. Nothing is cached and there is no shared state, and default access keeps callers
 * inside this package.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class TitleStrings {
    static String text0() {
        int[] _km = {78712224, 5875535, 61012206};
        return StringDecoder.decode(_km, 436);
    }

    static String text1() {
        int[] _km = {41056648, 2982194, 82825550, 42658824};
        return StringDecoder.decode(_km, 493);
    }

    static String text2() {
        int[] _km = {42331112, 92463354, 23381110};
        return StringDecoder.decode(_km, 241);
    }

    static String text3() {
        int[] _km = {61322224, 28638944, 36706594};
        return StringDecoder.decode(_km, 138);
    }

    static String text4() {
        // Five entries make this the longest array in the class.
        int[] _km = {22367679, 79215560, 96414448, 42216630, 89152200};
        return StringDecoder.decode(_km, 67);
    }

    static String text5() {
        int[] _km = {24453291, 38498888, 50798920};
        return StringDecoder.decode(_km, 341);
    }

    static String text6() {
        int[] _km = {50112194, 85869999, 28263330};
        return StringDecoder.decode(_km, 80);
    }

    static String text7() {
        // A single-entry array is the shortest in the class, and text8 follows with two entries.
        int[] _km = {1777770};
        return StringDecoder.decode(_km, 480);
    }

    static String text8() {
        int[] _km = {88294292, 91909612};
        return StringDecoder.decode(_km, 502);
    }

    static String text9() {
        int[] _km = {5182214, 24695505, 79674484};
        return StringDecoder.decode(_km, 217);
    }
}
