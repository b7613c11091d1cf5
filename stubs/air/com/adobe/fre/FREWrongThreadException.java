// Stand-in for the Adobe AIR runtime's FREWrongThreadException (see FREContext).
package com.adobe.fre;

public class FREWrongThreadException extends Exception {
}
