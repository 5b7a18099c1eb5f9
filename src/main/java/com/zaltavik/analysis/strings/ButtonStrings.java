/*
 * Ten static accessors, text0 through text9, each return whatever StringDecoder.decode produces
 * from an int array literal and a second int, both fixed inside the method. Nothing is cached, so
 * every call allocates a fresh array and runs the decode again, and repeated use repeats that
 * work. The class and its methods have default access, so only code in the
 * com.zaltavik.analysis.strings package can call them.
 */
package com.zaltavik.analysis.strings;

// Each accessor decodes one obfuscated string constant.
class ButtonStrings {
    static String text0() {
        // The array and the int passed beside it belong together as one argument pair; no field or
        // other accessor shares them.
        int[] _km = {63091105, 42245550, 70401115, 96014464, 24593309, 42666696, 48034460};
        return StringDecoder.decode(_km, 495);
    }

    static String text1() {
        int[] _km = {19881105, 80257770, 2406690, 80932232, 26774396, 88772232, 82295575};
        return StringDecoder.decode(_km, 441);
    }

    static String text2() {
        int[] _km = {2211104, 84423291, 94734412, 29192230};
        return StringDecoder.decode(_km, 208);
    }

    static String text3() {
        int[] _km = {64962234, 85277819, 20506630, 38883300};
        return StringDecoder.decode(_km, 79);
    }

    static String text4() {
        int[] _km = {11653342, 68422202, 73716612, 2865510, 52921101, 70163342};
        return StringDecoder.decode(_km, 490);
    }

    static String text5() {
        // With seventeen entries this is the longest array in the class, while text2 and text3
        // pass the shortest, four entries each.
        int[] _km = {8245570, 86643303, 77184408, 38292202, 22544456, 70023342, 1145505, 78986684, 16269603, 36878864, 91339945, 95806594, 47313321, 85353252, 28736630, 39214436, 572202};
        return StringDecoder.decode(_km, 496);
    }

    static String text6() {
        int[] _km = {93428840, 59523330, 14198920, 83277812, 4638776, 28998864, 29903324, 68613201, 23798864, 46626630, 98903297, 56566642, 79824336, 47915525, 44278872, 22622202};
        return StringDecoder.decode(_km, 107);
    }

    static String text7() {
        int[] _km = {90185585, 53842230, 94311101, 92732228, 63333219, 15556600};
        return StringDecoder.decode(_km, 6);
    }

    static String text8() {
        int[] _km = {345495, 18742222, 33823330, 27704408, 70971105, 98696618, 10265475, 53354424, 57955575, 44868888, 43513330};
        return StringDecoder.decode(_km, 86);
    }

    static String text9() {
        // text8 and text9 both pass eleven entries, with different second arguments, 86 and 270.
        int[] _km = {67967805, 79432202, 63015550, 76623300, 71684380, 4411111, 8104448, 28272202, 93072220, 86004420, 66644400};
        return StringDecoder.decode(_km, 270);
    }
}
