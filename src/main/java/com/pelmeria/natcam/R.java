package com.pelmeria.natcam;

public final class R {
    
    private R () {}
    
    public static final class string {
        public static final int app_name = 2131165184;
        private string () {}
    }
    
    public static final class id {
        public static final int none = 2130968585;
        private id () {}
    }
}
