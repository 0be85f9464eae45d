/**
 * Declares two constant short arrays as interface fields, which are implicitly public, static and
 * final, so every class that names the interface shares the same array objects. Only the
 * references are final: writing an element changes it for every user.
 */
public interface CodeTables {
   short[] lapCounts = new short[]{1, 4, 12};
   short[] partIds = new short[]{(short)1028, (short)276, (short)262, (short)274, (short)261, (short)1026, (short)269, (short)1025, (short)267, (short)257, (short)1024, (short)266, (short)256, (short)1029, (short)273, (short)260, (short)278, (short)1027, (short)271, (short)277, (short)263, (short)268, (short)258, (short)275, (short)270, (short)259, (short)21, (short)9, (short)22, (short)23, (short)17, (short)5, (short)15, (short)3, (short)11, (short)10, (short)14, (short)1, (short)20, (short)19, (short)772, (short)525, (short)514, (short)774, (short)769, (short)521, (short)517, (short)770, (short)524, (short)527, (short)768, (short)519, (short)775, (short)513, (short)518, (short)528, (short)773, (short)512, (short)520, (short)523, (short)13, (short)0, (short)26, (short)8, (short)25, (short)7, (short)16, (short)2, (short)18, (short)4, (short)24, (short)6, (short)12, (short)771, (short)526, (short)530, (short)529, (short)522, (short)1030, (short)265, (short)264, (short)272, (short)515, (short)516};
}
