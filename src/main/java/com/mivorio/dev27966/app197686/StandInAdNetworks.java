package com.mivorio.dev27966.app197686;

/*
 * Stand-ins for the ad networks that no screen can select (every flag in FallbackManager is off).
 * Each is a plain null network: it never shows anything.
 */

final class BlankAdNetwork extends AdNetwork {
    final int layoutRes;

    BlankAdNetwork(int layoutRes) {
        this.layoutRes = layoutRes;
    }
}

final class TextAdNetwork extends AdNetwork {
    final String text;

    TextAdNetwork(String text) {
        this.text = text;
    }
}

final class ClAdNetwork extends AdNetwork {
}

final class BzAdNetwork extends AdNetwork {
}

final class CaAdNetwork extends AdNetwork {
}

final class DuAdNetwork extends AdNetwork {
}

final class DyAdNetwork extends AdNetwork {
}
