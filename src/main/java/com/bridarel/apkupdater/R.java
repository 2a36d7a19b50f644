package com.bridarel.apkupdater;

public final class R {
    private R() {}
}
