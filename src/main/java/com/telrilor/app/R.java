package com.telrilor.app;

public final class R {
  private R() {}
 
    public static final class color {
        public static int colorPrimary = 0x7f06002e;
        public static int splashscreen_background = 0x7f060061;

        private color() {}
	}

	public static final class drawable {

        public static int assets_payments_paytm = 0x7f080052;
        public static int assets_logodark = 0x7f08004f;
        public static int assets_payments_googlepay = 0x7f080051;

        public static int assets_logolight = 0x7f080050;
        public static int assets_payments_phonepe = 0x7f080053;
        public static int ic_launcher_background = 0x7f08007a;
        public static int rn_edit_text_material = 0x7f0800da;

        public static int splashscreen_logo = 0x7f0800db;
        public static int tenants_tenant3_assets_logodark = 0x7f0800dc;
        public static int tenants_tenant3_assets_logolight = 0x7f0800dd;

        private drawable() {}

    }

    public static final class integer {

        public static int react_native_dev_server_port = 0x7f0a0005;

        private integer() {}
    }

	public static final class mipmap {
	    public static int ic_launcher = 0x7f0d0000;
        public static int ic_launcher_round = 0x7f0d0001;

        private mipmap() {}

    }


	public static final class raw  { 
		 public static int _node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 0x7f0e0000;
		 public static int assets_sounds_error = 0x7f0e0001;
		 public static int assets_sounds_scan = 0x7f0e0002;
		 public static int assets_sounds_success = 0x7f0e0003;
		 public static int keep = 0x7f0e0004;
		 public static int node_modules_reactnativevectoricons_ionicons_fonts_ionicons = 0x7f0e0005;


		private raw() {} 
	}
	 
    public static final class string {

        public static int app_name = 0x7f0f001d;
        public static int react_native_dev_server_ip = 0x7f0f009a;

        private string() {}
    }

	public static final class style {

        public static int AppTheme = 0x7f100007;
        public static int Theme_App_SplashScreen = 0x7f100104;

        private style() {} 

	}
	 
 	}
