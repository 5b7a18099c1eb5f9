/*
 * Returns ten Strings through static methods text0 to text9, each a single call to
 * StringDecoder.decode on an int array created in the method and an int constant. No value is kept
 * between calls, so every call rebuilds the array and decodes again. Default access on the class
 * and methods keeps callers within this package.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class HintStrings {
    static String text0() {
        int[] _km = {60425490, 5815585, 41791105, 63011108, 3221100};
        return StringDecoder.decode(_km, 370);
    }

    static String text1() {
        int[] _km = {3522194, 33404472, 958760, 56212230, 86676696, 88722206};
        return StringDecoder.decode(_km, 58);
    }

    static String text2() {
        int[] _km = {86191101, 93895600, 48395475, 78374460, 11823348, 32503309};
        return StringDecoder.decode(_km, 567);
    }

    static String text3() {
        int[] _km = {61022198, 81198896, 40593351, 48724380, 97931110};
        return StringDecoder.decode(_km, 455);
    }

    static String text4() {
        // The second argument 200 is shared with LabelStrings.text5 and LabelStrings.text8, each
        // paired with a different array.
        int[] _km = {26197700, 61699909, 59796660, 43314460, 27532210, 68456696, 50548968};
        return StringDecoder.decode(_km, 200);
    }

    static String text5() {
        int[] _km = {729891, 25337679, 25805570, 74826684, 21734420, 95915505, 52051114};
        return StringDecoder.decode(_km, 105);
    }

    static String text6() {
        // Two entries make this the shortest array in the class; text9 passes the longest, eight.
        int[] _km = {38132232, 19996732};
        return StringDecoder.decode(_km, 88);
    }

    static String text7() {
        int[] _km = {56503348, 25014488, 14167665, 69051097, 368784, 64485490};
        return StringDecoder.decode(_km, 434);
    }

    static String text8() {
        int[] _km = {61762216, 43588888, 96111099, 68594388, 40299972};
        return StringDecoder.decode(_km, 352);
    }

    static String text9() {
        int[] _km = {62361102, 38133285, 27741099, 39598888, 25509999, 59633321, 79688840, 67113303};
        return StringDecoder.decode(_km, 572);
    }
}
