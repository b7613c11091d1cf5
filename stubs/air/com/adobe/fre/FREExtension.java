// Stand-in for the Adobe AIR runtime's FREExtension, the type of the initializer that the descriptor names.
package com.adobe.fre;

public interface FREExtension {
    void initialize();

    FREContext createContext(String type);

    void dispose();
}
