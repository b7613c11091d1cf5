// Stand-in for the Adobe AIR runtime's FREObject (see FREContext): it holds the Java value of an ActionScript value.
package com.adobe.fre;

public class FREObject {
    private final Object value;

    protected FREObject(Object value) {
        this.value = value;
    }

    public static FREObject newObject(String value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(int value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public static FREObject newObject(boolean value) throws FREWrongThreadException {
        return new FREObject(value);
    }

    public String getAsString() {
        return (String) value;
    }

    public int getAsInt() {
        return ((Number) value).intValue();
    }

    public boolean getAsBool() {
        return (Boolean) value;
    }
}
