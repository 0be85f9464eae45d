public interface DataTables {
   short[] carModelIndices = new short[]{6, 9, 1, 4, 2, 5, 7, 10, 5, 8, 4, 7, 3, 6, 0, 3};
   short[] carTextIds = new short[]{55, 49, 44, 48, 47, 45, 50, 43};
   /**
    * Shared zero-length array; callers can reuse it instead of allocating.
    */
   short[] emptyArray = new short[0];

   /*
    * Lookup tables for image resources.
    */
   /** Indices into ResourcePaths.paths */
   short[] imageResourceIds = {36, 30, 26, 29, 28, 27, 22, 40, 39, 24, 32, 35, 34, 31, 38, 23, 37, 33, 25};

   /** Sizes of the resources listed in imageResourceIds */
   int[] imageResourceSizes = {1213, 1345, 2490, 2664, 25634, 4448, 989, 1321, 2589, 1337, 1422, 1106, 1837, 1648, 1243, 1618, 6632, 2741,
                                 3853};

   /**
    * imageResourceIds holds every path index from 22 to 40 exactly once. This table has 38 values,
    * twice that count.
    */
   int[] frameOffsets = {10, 15, 22, 66, 32, 160, 275, 21, 240, 323, 109, 66, 4, 70, 76, 12, 32, 160, 56, 11, 34, 51, 92, 36, 37,
                                  38, 123, 13, 9, 8, 200, 23, 176, 128, 22, 105, 166, 39};
}
