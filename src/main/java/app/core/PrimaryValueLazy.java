package app.core;

import M0.a_2;

import N0.e_2;

final class PrimaryValueLazy extends e_2 implements a_2 {
    public static final PrimaryValueLazy instance = new PrimaryValueLazy();

    PrimaryValueLazy() {
        super(0);
    }

    @Override
    public final String b() {
        // The two 14-entry parts give 28 bytes, which all fall inside the first keystream block.
        return CryptoKeys.decode(CryptoKeys.instance,
            new int[]{141, 136, 222, 63, 88, 204, 115, 102, 22, 1, 58, 31, 84, 227},
            new int[]{33, 0, 229, 130, 151, 31, 180, 85, 50, 243, 126, 226, 17, 175});
    }
}
