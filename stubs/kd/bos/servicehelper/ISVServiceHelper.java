// Stand-in for the platform's developer (ISV) service: the ISV this installation develops as.
package kd.bos.servicehelper;

public class ISVServiceHelper {
    private ISVServiceHelper() {
    }

    public static ISVInfo getISVInfo() {
        return new ISVInfo(System.getProperty("hrcs.isv", "hrcs"));
    }

    /** The current developer. */
    public static class ISVInfo {
        private final String id;

        public ISVInfo(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }
}
