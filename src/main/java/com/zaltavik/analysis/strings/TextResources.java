/*
 * Ten package-private static methods, text0 through text9, each build an int array literal and
 * return what StringDecoder.decode gives for it together with a fixed int. Nothing is stored, so
 * calls are independent of one another and each call decodes again. Only classes in
 * com.zaltavik.analysis.strings can call them.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class TextResources {
    static String text0() {
        int[] _km = {3376708, 66079945, 28499900};
		// This return is indented with a tab, unlike the spaces used everywhere else in these
		// classes.
		return StringDecoder.decode(_km, 427);
    }

    static String text1() {
        int[] _km = {66037819, 75497805, 98747707, 91013342, 25812190, 98204420, 29267700};
        return StringDecoder.decode(_km, 402);
    }

    static String text2() {
        // Fourteen entries make this the longest array in the class; text0 and text7 pass the
        // shortest, three each.
        int[] _km = {15558824, 83385485, 93053327, 30979909, 18379855, 57585560, 50366648, 97227679, 2802242, 96966606, 43741114, 71323285, 27237735, 50333300};
        return StringDecoder.decode(_km, 106);
    }

    static String text3() {
        int[] _km = {51104448, 46276684, 84717777, 27287700, 62451117, 80009891, 16257812, 74955475, 80109945, 25188800};
        return StringDecoder.decode(_km, 243);
    }

    static String text4() {
        int[] _km = {20614460, 93446630, 72369927, 14773330, 68556582, 48052232, 96244468, 19554456, 35256606};
        return StringDecoder.decode(_km, 216);
    }

    static String text5() {
        int[] _km = {43839999, 19116684, 47347735, 60933309, 3357735, 80607770, 66009873, 15122216};
        return StringDecoder.decode(_km, 541);
    }

    static String text6() {
        int[] _km = {82947679, 11494440, 89699900, 26501114, 81031111, 27082210, 47439900, 75955525, 10794400};
        return StringDecoder.decode(_km, 182);
    }

    static String text7() {
        int[] _km = {20427602, 10698584, 22378544};
        // The second argument 575 is also passed by DialogStrings.text6, paired there with a
        // thirty-one-entry array.
        return StringDecoder.decode(_km, 575);
    }

    static String text8() {
        // Twelve entries, the second longest array here after text2.
        int[] _km = {5946594, 30993336, 3337665, 50165560, 99208864, 90277679, 9338968, 66387707, 72165570, 99143285, 62897735, 95028800};
        return StringDecoder.decode(_km, 548);
    }

    static String text9() {
        int[] _km = {46561101, 73565600, 87122232, 48163342, 24066582};
        return StringDecoder.decode(_km, 129);
    }
}
