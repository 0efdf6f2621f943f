package fi.oblenex.service;

import java.util.Properties;

/**
 * An immutable object that contains configurable settings for Oblenex service
 * The object has to be constructed with the builder. For example
 *
 * <code>
 *      OblenexConfig config = new OblenexConfig.Builder()
 *      .set(OblenexConfig.DIAGNOSTICS_ENABLED, "true")
 *      .build();
 * </code>
 *
 * the builder class allows creating object step by step.<br>
 *
 */
public final class OblenexConfig {
    /**
     * key is expressed as string "true"/"false"<br>
     */
    public static final String DIAGNOSTICS_ENABLED = "diagnostic.enabled";

    /**
     * This is the builder's own instance, and getProperties returns it directly rather than a
     * copy.
     */
    private Properties properties = null;
    private boolean overWrite = false;

    protected boolean isOverWrite() {
        return overWrite;
    }

    protected Properties getProperties() {
        return properties;
    }

    private OblenexConfig(Properties properties, boolean overWrite) {
        this.properties = properties;
        this.overWrite = overWrite;
    }

    /**
     * the builder class allows creating object step by step
     * for use example see {@link OblenexConfig}<br>
     *
     * @see OblenexConfig
     */
    public final static class Builder {
        private Properties properties = null;
        /**
         * Stays false unless setOverWrite is called.
         */
        private boolean overWrite = false;

        public Builder() {
            // build() hands over this same Properties object, so set() calls made after build()
            // also change configs already built.
            properties = new Properties();
        }

        public OblenexConfig build() {
            return new OblenexConfig(properties, overWrite);
        }

        public Builder set(String key, String value) {
            // Setting an existing key again replaces its value.
            properties.setProperty(key, value);
            return this;
        }

        public Builder setBoolean(String key, boolean value) {
            // Stored as the string "true" or "false", which is the form DIAGNOSTICS_ENABLED is
            // documented to take.
            this.set(key, String.valueOf(value));
            return this;
        }

        public Builder setOverWrite(boolean overWrite) {
            this.overWrite = overWrite;
            return this;
        }
    }
}
