/*
 * Each static method passes a local int array and a constant int to StringDecoder.decode and
 * returns the result, with no fields, caching or shared state between the ten methods. Access is
 * limited to this package by default visibility.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class LabelStrings {
    static String text0() {
        int[] _km = {1355525, 83231109, 10487805, 19749945};
        return StringDecoder.decode(_km, 508);
    }

    static String text1() {
        // text1 through text4 each pass a single-entry array, the shortest in the class.
        int[] _km = {90368784};
        return StringDecoder.decode(_km, 349);
    }

    static String text2() {
        int[] _km = {32062218};
        return StringDecoder.decode(_km, 577);
    }

    static String text3() {
        int[] _km = {31106714};
        return StringDecoder.decode(_km, 393);
    }

    static String text4() {
        int[] _km = {52545520};
        return StringDecoder.decode(_km, 331);
    }

    static String text5() {
        // text5 and text8 pass the same second argument, 200, but different arrays of three and
        // two entries.
        int[] _km = {85979873, 49077777, 48682236};
        return StringDecoder.decode(_km, 200);
    }

    static String text6() {
        int[] _km = {46492202, 60574480, 15937812};
        return StringDecoder.decode(_km, 355);
    }

    static String text7() {
        // Seven entries make this the longest array in the class.
        int[] _km = {6596690, 59366600, 80566642, 58175475, 36267826, 21332202, 69236684};
        return StringDecoder.decode(_km, 263);
    }

    static String text8() {
        int[] _km = {20159891, 70339936};
        return StringDecoder.decode(_km, 200);
    }

    static String text9() {
        int[] _km = {98628864, 78777665, 74923306, 65703336};
        return StringDecoder.decode(_km, 479);
    }
}
