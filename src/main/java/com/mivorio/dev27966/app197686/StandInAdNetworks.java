package com.mivorio.dev27966.app197686;

/*
 * Stand-ins for the ad networks that no screen can select (every flag in FallbackManager is off).
 * Each is a plain null network: it never shows anything.
 */

final class BlankAdNetwork extends AdNetwork {
    BlankAdNetwork(int layoutRes) {
    }
}

final class TextAdNetwork extends AdNetwork {
    TextAdNetwork(String text) {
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
