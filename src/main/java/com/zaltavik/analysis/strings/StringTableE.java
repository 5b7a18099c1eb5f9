/*
 * Ten package-private static accessors each return StringDecoder.decode of a freshly allocated int
 * array and an int argument. No result is cached, so every call rebuilds its array and decodes
 * again. The arrays in this table range from two to thirteen elements. Callers that use a value
 * repeatedly can store the returned string.
 */
package com.zaltavik.analysis.strings;

/**
 * String table group E.
 * Each method decodes its string on every call.
 */
class StringTableE {

    /**
     * A two-element array, the shortest in this table, is passed with its own int argument. The
     * result depends only on that pair.
     */
    static String value1() {
        return StringDecoder.decode(new int[]{
                85222236, 33453330
        }, 50);
    }

    static String value2() {
        return StringDecoder.decode(new int[]{
                73081110, 56023303, 3351116
        }, 222);
    }

    static String value3() {
        return StringDecoder.decode(new int[]{
                38542232, 89388968, 75076672, 27907707
        }, 221);
    }

    static String value4() {
        return StringDecoder.decode(new int[]{
                30795500, 85826606, 57724472, 32046630,
                68369891, 4806606, 57831073, 83802200
        }, 363);
    }

    static String value5() {
        return StringDecoder.decode(new int[]{
                64403333, 26754448, 17732202, 71537770,
                22554420, 12741100
        }, 420);
    }

    static String value6() {
        return StringDecoder.decode(new int[]{
                40656690, 69488800, 67545535, 90398688,
                84998808, 93947798
        }, 493);
    }

    static String value7() {
        return StringDecoder.decode(new int[]{
                35048896, 40338840, 51753330, 70216612, 1922222
        }, 151);
    }

    static String value8() {
        return StringDecoder.decode(new int[]{
                30632198, 36339972, 17126630, 30759909,
                96576660, 13884464, 1261086, 92358808,
                95803342
        }, 474);
    }

    static String value9() {
        return StringDecoder.decode(new int[]{
                51606588, 24248776, 31387812, 15251116,
                43975505, 94567798, 1496726
        }, 87);
    }

    /**
     * Thirteen elements, the longest input here. As elsewhere, the array is allocated anew on
     * every call before decode runs.
     */
    static String value10() {
        return StringDecoder.decode(new int[]{
                43816594, 17021108, 13176630, 59541101,
                31215550, 64787812, 44911086, 74441101,
                631114, 37369702, 66777679, 89185545,
                82199909
        }, 402);
    }
}
