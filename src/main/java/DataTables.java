public interface DataTables {
   short[] carModelIndices = new short[]{6, 9, 1, 4, 2, 5, 7, 10, 5, 8, 4, 7, 3, 6, 0, 3};
   short[] carTextIds = new short[]{55, 49, 44, 48, 47, 45, 50, 43};
   /**
    * Shared zero-length array; callers can reuse it instead of allocating.
    */
   short[] emptyArray = new short[0];
}
