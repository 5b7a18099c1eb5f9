/*
 * Ten static methods each produce one String by calling StringDecoder.decode with an int array
 * written inline and a fixed int, returning that call's result directly. There are no fields or
 * shared state, so the methods can be called in any order, and each call repeats the allocation
 * and the decode. Only code in the same package can call them, since the class and methods use
 * default access.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class ErrorStrings {
    static String text0() {
        int[] _km = {86782198, 35486648, 33766630, 56759909, 47884440, 22064464, 49276504, 92716630, 33395545, 57104404};
        return StringDecoder.decode(_km, 71);
    }

    static String text1() {
        int[] _km = {16066690, 14224404, 52913345, 9877805, 69153315, 19015555, 33497770, 64769657, 89373300};
        return StringDecoder.decode(_km, 396);
    }

    static String text2() {
        int[] _km = {55743303, 94763354, 84066606, 82059990, 53866696, 99952168, 73771121, 18716672, 44066606};
        return StringDecoder.decode(_km, 583);
    }

    static String text3() {
        int[] _km = {78102228, 49331101, 24277714, 5589909, 30824456, 15585570, 65394404, 94472228};
        return StringDecoder.decode(_km, 41);
    }

    static String text4() {
        // Twelve entries make this the longest array in the class.
        int[] _km = {83758912, 2784404, 25497714, 55982190, 62008792, 17415540, 34007735, 5619891, 34331107, 20548760, 60832232, 69678920};
        return StringDecoder.decode(_km, 73);
    }

    static String text5() {
        int[] _km = {99672206, 23126672, 73254380, 58428792, 64492216, 78024420, 1594396, 64386642, 33966570, 64972232, 53277805};
        return StringDecoder.decode(_km, 465);
    }

    static String text6() {
        // text6 through text9 each pass four entries, and differ only in the array values and in
        // the second argument, 432, 370, 552 and 416.
        int[] _km = {14068864, 8964388, 32109900, 86601116};
        return StringDecoder.decode(_km, 432);
    }

    static String text7() {
        // The second argument 370 is also passed by HintStrings.text0, with a different five-entry
        // array.
        int[] _km = {36069936, 45954388, 3441102, 20905490};
        return StringDecoder.decode(_km, 370);
    }

    static String text8() {
        int[] _km = {85884416, 83792194, 15926618, 26598896};
        return StringDecoder.decode(_km, 552);
    }

    static String text9() {
        int[] _km = {38948840, 86283330, 328920, 66714464};
        return StringDecoder.decode(_km, 416);
    }
}
