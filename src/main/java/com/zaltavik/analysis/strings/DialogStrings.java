/*
 * Holds ten package-private static accessors that each hand a local int array and an int constant
 * to StringDecoder.decode and return its result unchanged. No state lives in the class: there are
 * no fields, each call builds its array anew, and no call depends on any other call having run
 * first. Callers outside this package cannot reach these methods because neither the class nor the
 * methods are public.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class DialogStrings {
    static String text0() {
        // Four entries with 473 make this the smallest pair in the class; text6 is the largest.
        int[] _km = {78076582, 89644408, 54762210, 70106600};
        return StringDecoder.decode(_km, 473);
    }

    static String text1() {
        int[] _km = {92925575, 52941101, 58066660, 52129900, 28491095, 49503309, 46087679, 72122210, 43521100};
        return StringDecoder.decode(_km, 145);
    }

    static String text2() {
        int[] _km = {16279963, 23201101, 33532242, 16136570, 40358824, 62088776, 76868840, 46723300, 41979855, 57005570, 79316606, 80912232, 88122228, 44893363, 22333285, 32442232, 32824420, 33252218, 82629909, 56813345};
        return StringDecoder.decode(_km, 271);
    }

    static String text3() {
        int[] _km = {19906642, 93435505, 15804484, 44876570, 57167693, 3711117, 7408920, 59715580, 16325555, 40481109, 22169909, 13027798, 30066570, 53404420, 16343300};
        return StringDecoder.decode(_km, 30);
    }

    static String text4() {
        int[] _km = {85158920, 14421113, 33724432, 80412190, 98365495, 47418888, 96328880, 86292204, 76468840, 97931103, 78665475, 5356708, 84856606, 89631114};
        return StringDecoder.decode(_km, 377);
    }

    static String text5() {
        int[] _km = {55773345, 54617791, 79189972, 92345475, 84405535, 35889909, 20968968, 36562230};
        return StringDecoder.decode(_km, 127);
    }

    static String text6() {
        // Thirty-one entries make this the longest array in the class, and its second argument,
        // 575, also appears in TextResources.text7, though that method passes a different
        // three-entry array.
        int[] _km = {78098856, 23243303, 48664484, 99486570, 50774400, 42641105, 32868920, 89306582, 13745490, 58167756, 22452202, 1056570, 67575485, 5407693, 88585495, 92316606, 19266690, 97251115, 94094380, 12252224, 83012228, 88236630, 79917826, 19302194, 45222198, 44886726, 41098760, 19459945, 61254440, 36468816, 85978888};
        return StringDecoder.decode(_km, 575);
    }

    static String text7() {
        // text7 and text8 both pass eleven entries, with second arguments 215 and 40.
        int[] _km = {97857693, 78464416, 76623303, 88323297, 61168856, 59783315, 41135550, 80478760, 64415535, 76833303, 64402242};
        return StringDecoder.decode(_km, 215);
    }

    static String text8() {
        int[] _km = {78191105, 27576690, 39396570, 11259990, 40575505, 51662238, 81847665, 44422234, 52387805, 54061101, 98184456};
        return StringDecoder.decode(_km, 40);
    }

    static String text9() {
        // text9 matches text4 in array length, fourteen entries, but passes 264 instead of 377.
        int[] _km = {64901114, 20955505, 87354396, 76207707, 65834420, 69633354, 35177707, 98811095, 17116684, 97718808, 81573306, 52119918, 8925505, 33033342};
        return StringDecoder.decode(_km, 264);
    }
}
