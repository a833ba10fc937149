/*
 * Holds one locale's display label and its four code parts, as built by AppUtils.parseLocaleCode
 * and copied into provider rows.
 */
package com.su.locale.model;

public class LocaleItem {

    /**
     * parseLocaleCode sets this to the locale's name in its own language, e.g. "Deutsch
     * (Deutschland)" for de_DE.
     */
    public String label;
    public String language;
    public String country;
    public String script;
    public String variant;

    public LocaleItem(String label, String language, String country, String script, String variant) {
        this.label = label;
        this.language = language;
        this.country = country;
        this.script = script;
        this.variant = variant;
    }
}
