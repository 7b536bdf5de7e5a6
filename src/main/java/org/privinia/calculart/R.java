package org.privinia.calculart;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int aktcalc=0x7f020000;
        public static final int buttonClear=0x7f020001;
        public static final int darkgray=0x7f020002;
        public static final int black=0x7f020003;
        public static final int red=0x7f020004;
        public static final int green=0x7f020005;
        public static final int lightgray=0x7f020006;
        public static final int white=0x7f020007;
        public static final int yellow=0x7f020008;
        public static final int blue=0x7f020009;
        public static final int gray=0x7f02000a;
        public static final int magenta=0x7f02000b;
        public static final int cyan=0x7f02000c;
    }
    public static final class layout {
        public static final int main=0x7f030000;
    }
    public static final class string {
        public static final int app_name=0x7f040000;
        public static final int app_desc=0x7f040001;
    }
    public static final class id {
        public static final int statusLine=0x7f050002;
        public static final int widget33=0x7f050000;
        public static final int inputLine=0x7f050003;
        public static final int widget38=0x7f050001;
        public static final int expressionLine=0x7f050004;
        public static final int widget41=0x7f050005;
        public static final int widget46=0x7f050006;
        public static final int bRoot=0x7f050007;
        public static final int bPower=0x7f050008;
        public static final int bReciproc=0x7f050009;
        public static final int bNeg=0x7f05000a;
        public static final int bHex=0x7f05000b;
        public static final int widget469=0x7f05000c;
        public static final int bD=0x7f05000d;
        public static final int bE=0x7f05000e;
        public static final int bF=0x7f05000f;
        public static final int memClear=0x7f050010;
        public static final int memSub=0x7f050011;
        public static final int widget52=0x7f050012;
        public static final int bA=0x7f050013;
        public static final int bB=0x7f050014;
        public static final int bC=0x7f050015;
        public static final int memRead=0x7f050016;
        public static final int memAdd=0x7f050017;
        public static final int widget141=0x7f050018;
        public static final int b7=0x7f050019;
        public static final int b8=0x7f05001a;
        public static final int b9=0x7f05001b;
        public static final int bClear=0x7f05001c;
        public static final int bAllClear=0x7f05001d;
        public static final int widget147=0x7f05001e;
        public static final int b4=0x7f05001f;
        public static final int b5=0x7f050020;
        public static final int b6=0x7f050021;
        public static final int bMultiply=0x7f050022;
        public static final int bObelus=0x7f050023;
        public static final int widget153=0x7f050024;
        public static final int b1=0x7f050025;
        public static final int b2=0x7f050026;
        public static final int b3=0x7f050027;
        public static final int bPlus=0x7f050028;
        public static final int bMinus=0x7f050029;
        public static final int widget159=0x7f05002a;
        public static final int btn0=0x7f05002b;
        public static final int bDecPoint=0x7f05002c;
        public static final int bLeftParen=0x7f05002d;
        public static final int bRightParen=0x7f05002e;
        public static final int bEq=0x7f05002f;
    }
}
