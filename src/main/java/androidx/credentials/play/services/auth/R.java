package androidx.credentials.play.services.auth;

public final class R {

    private R() {
    }

    public final static class style {

        private style() {
        }

        public static int Theme_Hidden = 2131755562;
    }
}
