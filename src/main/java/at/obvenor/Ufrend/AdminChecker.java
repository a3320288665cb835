/*
 * Reports whether a user name equals the exact, case-sensitive literal "admin".
 */
package at.obvenor.Ufrend;

public class AdminChecker {
    public static boolean isAdmin(String userName) {
        if (userName.equals("admin")) {
            return true;
        } else {
            return false;
        }
    }
}
