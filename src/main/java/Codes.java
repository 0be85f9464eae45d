/**
 * Lists five fixed group id values as a shared short array constant.
 */
public interface Codes {

    public static final short PART_GROUP_IDS[] = {5, 13, 3, 7, 6};

}
