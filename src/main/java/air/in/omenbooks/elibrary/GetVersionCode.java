/*
 * Prints the version string "0.0.4" to standard output when run as a program.
 */
package air.in.omenbooks.elibrary;

public class GetVersionCode {
    
    public static void main(String[] args) {
        System.out.println("0.0.4");
    }
}
