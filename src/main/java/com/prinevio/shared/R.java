package com.prinevio.shared;

public final class R {
    private R() {}
}
