package com.qualevel.assistant;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int ic_launcher = 0x7f070057;
    }

    public static final class id {
        private id() {}

        public static final int web = 0x7f0800af;
    }

    public static final class layout {
        private layout() {}

        public static final int activity_main = 0x7f0b001c;
    }

    public static final class string {
        private string() {}

        public static final int app_name = 0x7f0c001c;
    }

    public static final class style {
        private style() {}

        public static final int Theme_Qualevel = 0x7f0d010a;
    }

    public static final class xml {
        private xml() {}

        public static final int file_paths = 0x7f0f0000;
    }
}
