package com.galrevia.update;

public final class R {
    private R() {
    }
}
