package minovia.com.happyatomsane;

public final class R
{
    private R() {}

    public static final class attr
    {
        private attr() {}


        public static final int camera_id       = 2130771969;
        public static final int show_fps		= 2130771975;
    }

    public static final class id
    {
        private id() {}


        public static final int none = 2130968585;
        public static final int any = 2130968578;
        public static final int front = 2130968582;
        public static final int back = 2130968580;
    }

    public static final class styleable
    {
        private styleable() {}


        public static final int[] CameraBridgeViewBase = {
                0x7f010001, 0x7f010007
        };

        public static final int CameraBridgeViewBase_camera_id = 0;
        public static final int CameraBridgeViewBase_show_fps = 1;
    }
}
