package com.raltarex.ism.obfuscate.supplier;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.raltarex.ism.obfuscate.init.CryptoEncryptInit;

import org.junit.jupiter.api.Test;

/**
 * Runs in its own Surefire execution, where IAC_MASTER_KEYPASS holds "key-secret" enciphered with
 * the built-in key and IAC_MASTER_STOREPASS stays plain Base64.
 */
class ObscuredEnvSupplierTest
{
    @Test
    void withoutKeyStoreTheBuiltInKeyDeciphersTheEnvironment()
    {
        CryptoEncryptInit.fromSystemProps();
        ObscuredEnvSupplier supplier = new ObscuredEnvSupplier();
        assertArrayEquals("key-secret".toCharArray(), supplier.getPassword(SupplierTest.KEYPASS));
        assertThrows(IllegalArgumentException.class, () -> supplier.getPassword(SupplierTest.STOREPASS));
    }
}
