package com.zallador.validator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class InstallationValidatorTest {

    @Test
    void mainRejectsAMissingOrMalformedArgument() {
        assertEquals("The validator should be ran by specifying the installation dir as an argument",
                assertThrows(IllegalArgumentException.class, () -> InstallationValidator.main(new String[0]))
                        .getMessage());
        assertEquals("Install dir argument must be in format: installDir=<installDirLocation>."
                + " Illegal input argument: foo=bar",
                assertThrows(IllegalArgumentException.class,
                        () -> InstallationValidator.main(new String[] { "foo=bar" })).getMessage());
    }
}
