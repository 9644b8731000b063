/*
 * Lists the three kinds of validation, each carrying the display name that ValidatorStatus prints
 * in its start and end banners.
 */
package com.zallador.validator.common;

public enum ValidatorType {
    PROFILE("Profile bundle content"), REPOSITORY("Repository artifact content"), FIX_LEVEL("Profile fix level content");

    private String name;

    ValidatorType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
