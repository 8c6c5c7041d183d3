package com.example.athree_BLEMultiple;

/**
 * An empty R.java file is generated to keep IDEs (IntelliJ IDEA, Android Studio) happy
 * prior to the initial build. This file will be overwritten when the project is built.
 */
public final class R {
    private R() {}
}
