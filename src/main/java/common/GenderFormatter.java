package common;

public class GenderFormatter {

    /**
     * 0 is male, any other value is female, as the gender radio buttons store it.
     */
    public static String format(int gender) {
        if (gender == 0) {
            return "Male";
        }
        return "Female";
    }
}
