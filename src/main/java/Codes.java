public interface Codes {

    public static final short CODES[] = {5, 13, 3, 7, 6};

}
