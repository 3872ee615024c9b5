/*
 * Holds fixed integer identifiers in static nested classes of one holder class, with no methods
 * and no logic. Class j lists hexadecimal values that all begin with 0x0103. Class i lists decimal
 * values, three zero constants, and a few writable int and CharSequence fields. The small classes
 * g, d, f, b_2 and a_3 carry one field each, and h, e and c are empty. Callers read the fields
 * directly; the final ones are compile-time constants, so javac copies their values into each
 * calling class, and an edit here takes effect only once those callers are recompiled.
 */
package com.android.b;

/**
 * Declares no fields or methods of its own, only static nested classes, so no instance of it is
 * ever needed to reach a value. With no constructor written, Java supplies a public no-argument
 * one, and being final it cannot be subclassed.
 */
public final class a_2 {
  /**
   * Every field here is a public static final int written as a hexadecimal literal. Names are
   * sorted in ASCII order: uppercase sorts before lowercase, so A to Z come before a, and aA to aZ
   * come before aa to az. Values do not follow the name order; for example A is 0x0103003b while B
   * is 0x01030039. Finding which name holds a given value therefore means scanning the whole list,
   * and a new entry should be placed by name to keep this order.
   */
  public static final class j {
    /**
     * Worked conversion: 0x0103003b is 0x01000000 (16777216) plus 0x030000 (196608) plus 0x3b
     * (59), which is 16973883 in decimal.
     */
    public static final int A = 0x0103003b;
    public static final int B = 0x01030039;
    public static final int C = 0x0103003d;
    public static final int D = 0x0103003a;
    public static final int E = 0x01030038;
    public static final int F = 0x0103003c;
    public static final int G = 0x010302f4;
    public static final int H = 0x0103003e;
    public static final int I = 0x010301ad;
    public static final int J = 0x010301b8;
    public static final int K = 0x010301ae;
    public static final int L = 0x010301af;
    public static final int M = 0x010301b0;
    public static final int N = 0x010301b1;
    public static final int O = 0x010301b2;
    public static final int P = 0x010301b6;
    public static final int Q = 0x010301b5;
    public static final int R = 0x010301b3;
    public static final int S = 0x010301b4;
    public static final int T = 0x010301b9;
    public static final int U = 0x010301ce;
    public static final int V = 0x010301c7;
    public static final int W = 0x010301cb;
    public static final int X = 0x010301c6;
    public static final int Y = 0x010301ca;
    public static final int Z = 0x010301c9;
    public static final int a = 0x010302f3;
    public static final int aA = 0x0103021b;
    public static final int aB = 0x0103021a;
    public static final int aC = 0x01030046;
    public static final int aD = 0x01030047;
    public static final int aE = 0x01030067;
    public static final int aF = 0x01030068;
    public static final int aG = 0x01030066;
    public static final int aH = 0x01030065;
    public static final int aI = 0x01030118;
    public static final int aJ = 0x01030040;
    public static final int aK = 0x01030048;
    public static final int aL = 0x01030049;
    public static final int aM = 0x0103004a;
    public static final int aN = 0x01030050;
    public static final int aO = 0x01030051;
    public static final int aP = 0x0103004c;
    public static final int aQ = 0x0103004b;
    public static final int aR = 0x01030080;
    public static final int aS = 0x01030081;
    public static final int aT = 0x0103004d;
    public static final int aU = 0x0103004e;
    public static final int aV = 0x0103004f;
    public static final int aW = 0x01030052;
    public static final int aX = 0x01030053;
    public static final int aY = 0x01030005;
    public static final int aZ = 0x01030008;
    public static final int aa = 0x010301cd;
    public static final int ab = 0x010301c8;
    public static final int ac = 0x010301cc;
    public static final int ad = 0x010301ba;
    public static final int ae = 0x010301bf;
    public static final int af = 0x010301c0;
    public static final int ag = 0x010301c2;
    public static final int ah = 0x010301bb;
    public static final int ai = 0x010301c3;
    public static final int aj = 0x010301c4;
    public static final int ak = 0x010301c5;
    public static final int al = 0x010301bc;
    public static final int am = 0x010301bd;
    public static final int an = 0x010301be;
    public static final int ao = 0x010301c1;
    public static final int ap = 0x010301b7;
    public static final int aq = 0x01030041;
    public static final int ar = 0x0103003f;
    public static final int as = 0x01030042;
    public static final int at = 0x01030043;
    public static final int au = 0x01030044;
    public static final int av = 0x01030045;
    public static final int aw = 0x010302a8;
    public static final int ax = 0x010302a9;
    public static final int ay = 0x01030064;
    public static final int az = 0x01030063;
    /**
     * With the low sixteen bits all zero, 0x01030000 is the smallest value any field carrying the
     * 0x0103 prefix can hold.
     */
    public static final int b = 0x01030000;
    public static final int bA = 0x0103012a;
    public static final int bB = 0x010301df;
    public static final int bC = 0x0103013a;
    public static final int bD = 0x0103013c;
    public static final int bE = 0x0103013d;
    public static final int bF = 0x0103000b;
    public static final int bG = 0x010302f6;
    public static final int bH = 0x010302ff;
    public static final int bI = 0x01030300;
    public static final int bJ = 0x010302fc;
    public static final int bK = 0x01030054;
    public static final int bL = 0x0103000c;
    public static final int bM = 0x0103000d;
    public static final int bN = 0x0103000e;
    public static final int bO = 0x0103005a;
    public static final int bP = 0x01030062;
    public static final int bQ = 0x01030055;
    public static final int bR = 0x01030006;
    public static final int bS = 0x01030007;
    public static final int bT = 0x0103006a;
    public static final int bU = 0x01030059;
    public static final int bV = 0x01030302;
    public static final int bW = 0x01030301;
    public static final int bX = 0x0103000f;
    public static final int bY = 0x01030010;
    public static final int bZ = 0x01030011;
    public static final int ba = 0x01030009;
    public static final int bb = 0x0103000a;
    public static final int bc = 0x01030128;
    public static final int bd = 0x0103012e;
    public static final int be = 0x01030312;
    public static final int bf = 0x0103012f;
    public static final int bg = 0x01030130;
    public static final int bh = 0x01030131;
    public static final int bi = 0x01030316;
    public static final int bj = 0x01030136;
    public static final int bk = 0x01030137;
    public static final int bl = 0x0103013e;
    public static final int bm = 0x0103012b;
    public static final int bn = 0x0103013f;
    public static final int bo = 0x01030132;
    public static final int bp = 0x01030313;
    public static final int bq = 0x01030133;
    public static final int br = 0x01030134;
    public static final int bs = 0x01030135;
    public static final int bt = 0x01030138;
    public static final int bu = 0x01030139;
    public static final int bv = 0x0103012c;
    public static final int bw = 0x0103012d;
    public static final int bx = 0x010301e0;
    public static final int by = 0x0103013b;
    public static final int bz = 0x01030129;
    public static final int c = 0x01030001;
    public static final int cA = 0x01030140;
    public static final int cB = 0x0103016b;
    public static final int cC = 0x01030173;
    public static final int cD = 0x01030172;
    public static final int cE = 0x01030171;
    public static final int cF = 0x01030170;
    public static final int cG = 0x01030166;
    public static final int cH = 0x0103016a;
    public static final int cI = 0x01030167;
    public static final int cJ = 0x01030168;
    public static final int cK = 0x01030169;
    public static final int cL = 0x01030147;
    public static final int cM = 0x01030141;
    public static final int cN = 0x0103016c;
    public static final int cO = 0x01030145;
    public static final int cP = 0x01030143;
    public static final int cQ = 0x01030142;
    public static final int cR = 0x01030144;
    public static final int cS = 0x0103016e;
    public static final int cT = 0x010301db;
    public static final int cU = 0x01030148;
    public static final int cV = 0x01030159;
    public static final int cW = 0x0103015d;
    public static final int cX = 0x0103016f;
    public static final int cY = 0x01030161;
    public static final int cZ = 0x01030162;
    public static final int ca = 0x0103005e;
    public static final int cb = 0x0103005f;
    public static final int cc = 0x01030060;
    public static final int cd = 0x01030061;
    public static final int ce = 0x01030069;
    public static final int cf = 0x01030012;
    public static final int cg = 0x01030013;
    public static final int ch = 0x01030082;
    public static final int ci = 0x010300f4;
    public static final int cj = 0x010300f3;
    public static final int ck = 0x010300f2;
    public static final int cl = 0x01030084;
    public static final int cm = 0x01030088;
    public static final int cn = 0x01030087;
    public static final int co = 0x01030027;
    public static final int cp = 0x01030014;
    public static final int cq = 0x01030015;
    public static final int cr = 0x010302a7;
    public static final int cs = 0x01030016;
    public static final int ct = 0x01030017;
    public static final int cu = 0x010300eb;
    public static final int cv = 0x01030018;
    public static final int cw = 0x01030019;
    public static final int cx = 0x0103001a;
    public static final int cy = 0x0103001b;
    public static final int cz = 0x010300ee;
    public static final int d = 0x01030002;
    public static final int dA = 0x0103019e;
    public static final int dB = 0x010301dc;
    public static final int dC = 0x0103017c;
    public static final int dD = 0x01030190;
    public static final int dE = 0x01030194;
    public static final int dF = 0x01030198;
    public static final int dG = 0x01030199;
    public static final int dH = 0x0103017e;
    public static final int dI = 0x0103017f;
    public static final int dJ = 0x01030180;
    public static final int dK = 0x01030192;
    public static final int dL = 0x01030181;
    public static final int dM = 0x0103019b;
    public static final int dN = 0x01030182;
    public static final int dO = 0x0103017d;
    public static final int dP = 0x010301d8;
    public static final int dQ = 0x0103019c;
    public static final int dR = 0x01030183;
    public static final int dS = 0x01030184;
    public static final int dT = 0x01030185;
    public static final int dU = 0x01030189;
    public static final int dV = 0x01030188;
    public static final int dW = 0x0103018b;
    public static final int dX = 0x01030186;
    public static final int dY = 0x0103018a;
    public static final int dZ = 0x01030187;
    public static final int da = 0x0103014a;
    public static final int db = 0x0103014b;
    public static final int dc = 0x0103014c;
    public static final int dd = 0x0103015b;
    public static final int de = 0x0103014d;
    public static final int df = 0x01030174;
    public static final int dg = 0x010301a3;
    public static final int dh = 0x010301a7;
    public static final int di = 0x010301a8;
    public static final int dj = 0x010301a6;
    public static final int dk = 0x010301a9;
    public static final int dl = 0x010301a5;
    public static final int dm = 0x010301ab;
    public static final int dn = 0x010301a4;
    public static final int do_ = 0x010301aa;
    public static final int dp = 0x0103019f;
    public static final int dq = 0x010301a2;
    public static final int dr = 0x010301a0;
    public static final int ds = 0x010301a1;
    public static final int dt = 0x010301ac;
    public static final int du = 0x0103017b;
    public static final int dv = 0x01030175;
    public static final int dw = 0x01030179;
    public static final int dx = 0x01030177;
    public static final int dy = 0x01030176;
    public static final int dz = 0x01030178;
    public static final int e = 0x010301f5;
    public static final int eA = 0x0103015a;
    public static final int eB = 0x01030155;
    public static final int eC = 0x0103015c;
    public static final int eD = 0x0103016d;
    public static final int eE = 0x0103015e;
    public static final int eF = 0x01030146;
    public static final int eG = 0x01030163;
    public static final int eH = 0x0103015f;
    public static final int eI = 0x01030160;
    public static final int eJ = 0x0103002b;
    public static final int eK = 0x0103002c;
    public static final int eL = 0x01030023;
    public static final int eM = 0x01030024;
    public static final int eN = 0x01030089;
    public static final int eO = 0x01030035;
    public static final int eP = 0x01030032;
    public static final int eQ = 0x01030026;
    public static final int eR = 0x01030025;
    public static final int eS = 0x01030057;
    public static final int eT = 0x01030085;
    public static final int eU = 0x0103002e;
    public static final int eV = 0x01030030;
    public static final int eW = 0x01030031;
    public static final int eX = 0x0103002f;
    public static final int eY = 0x01030086;
    public static final int eZ = 0x01030036;
    public static final int ea = 0x0103018d;
    public static final int eb = 0x0103018e;
    public static final int ec = 0x0103018f;
    public static final int ed = 0x01030191;
    public static final int ee = 0x0103018c;
    public static final int ef = 0x01030193;
    public static final int eg = 0x0103019d;
    public static final int eh = 0x01030195;
    public static final int ei = 0x0103017a;
    public static final int ej = 0x0103019a;
    public static final int ek = 0x01030196;
    public static final int el = 0x01030197;
    public static final int em = 0x01030164;
    public static final int en = 0x0103014e;
    public static final int eo = 0x01030149;
    public static final int ep = 0x010301d7;
    public static final int eq = 0x01030165;
    public static final int er = 0x0103014f;
    public static final int es = 0x01030150;
    public static final int et = 0x01030151;
    public static final int eu = 0x01030154;
    public static final int ev = 0x01030152;
    public static final int ew = 0x01030153;
    public static final int ex = 0x01030156;
    public static final int ey = 0x01030157;
    public static final int ez = 0x01030158;
    public static final int f = 0x010301eb;
    public static final int fa = 0x0103001c;
    public static final int fb = 0x0103001f;
    public static final int fc = 0x0103005b;
    public static final int fd = 0x0103001d;
    public static final int fe = 0x0103005c;
    public static final int ff = 0x0103001e;
    public static final int fg = 0x0103005d;
    public static final int fh = 0x01030021;
    public static final int fi = 0x0103002d;
    public static final int fj = 0x01030020;
    public static final int fk = 0x01030028;
    public static final int fl = 0x01030083;
    public static final int fm = 0x01030034;
    public static final int fn = 0x01030022;
    public static final int fo = 0x01030029;
    public static final int fp = 0x0103002a;
    public static final int fq = 0x01030033;
    public static final int g = 0x010301ec;
    public static final int h = 0x01030056;
    /**
     * Inside this class the simple names i and j denote these int fields. In an expression they
     * win over the nested classes a_2.i and a_2.j, so code written here must spell out a_2.i or
     * a_2.j to reach those classes; something like i.A would fail to compile.
     */
    public static final int i = 0x010301ed;
    public static final int j = 0x010301e6;
    public static final int k = 0x010301f2;
    public static final int l = 0x010301f1;
    public static final int m = 0x01030004;
    public static final int n = 0x01030003;
    public static final int o = 0x010301e9;
    public static final int p = 0x010301ea;
    public static final int q = 0x010301f0;
    public static final int r = 0x010301ef;
    public static final int s = 0x01030058;
    public static final int t = 0x010301cf;
    public static final int u = 0x010301d0;
    public static final int v = 0x010301d2;
    public static final int w = 0x010301d3;
    public static final int x = 0x010301d4;
    public static final int y = 0x010301d1;
    public static final int z = 0x01030037;
  }

  /**
   * Every final field here except jJ, jK and jL is an int written in decimal. Converted to
   * hexadecimal they share j's top byte but not the next one. For example, 17040220 minus 16777216
   * is 263004, which is 0x4035C, so the value is 0x0104035C rather than 0x0103.... Names follow
   * the same ASCII order as in j, and the zero and writable fields are slotted in by name as well.
   */
  public static final class i {
    public static final int A = 17040220;
    public static final int B = 17040222;
    public static final int C = 17040510;
    public static final int D = 17039481;
    public static final int E = 17040384;
    public static final int F = 17040585;
    public static final int G = 17040533;
    public static final int H = 17039478;
    public static final int I = 17039598;
    public static final int J = 17039597;
    public static final int K = 17039603;
    public static final int L = 17039602;
    public static final int M = 17039601;
    public static final int N = 17039606;
    public static final int O = 17039605;
    public static final int P = 17039604;
    public static final int Q = 17040598;
    public static final int R = 17040596;
    public static final int S = 17040597;
    public static final int T = 17040600;
    public static final int U = 17040599;
    public static final int V = 17040545;
    public static final int W = 17040213;
    public static final int X = 17040216;
    public static final int Y = 17040215;
    public static final int Z = 17040214;
    public static final int a = 17040753;
    public static final int aA = 17040091;
    public static final int aB = 17040097;
    public static final int aC = 17040098;
    public static final int aD = 17040099;
    public static final int aE = 17040093;
    public static final int aF = 17040100;
    public static final int aG = 17040096;
    public static final int aH = 17040095;
    public static final int aI = 17040094;
    public static final int aJ = 17040087;
    public static final int aK = 17040088;
    public static final int aL = 17040090;
    public static final int aM = 17040089;
    public static final int aN = 17040540;
    public static final int aO = 17040538;
    public static final int aP = 17040534;
    public static final int aQ = 17040537;
    public static final int aR = 17040539;
    public static final int aS = 17040535;
    public static final int aT = 17040536;
    public static final int aU = 17039500;
    public static final int aV = 17040361;
    public static final int aW = 17040550;
    public static final int aX = 17039496;
    public static final int aY = 17039497;
    public static final int aZ = 17040230;
    public static final int aa = 17039396;
    public static final int ab = 17040507;
    public static final int ac = 17040400;
    public static final int ad = 17040401;
    public static final int ae = 17040217;
    public static final int af = 17040218;
    public static final int ag = 17039412;
    public static final int ah = 17039413;
    public static final int ai = 17039414;
    public static final int aj = 17039560;
    public static final int ak = 17039563;
    public static final int al = 17039367;
    public static final int am = 17039565;
    public static final int an = 17039569;
    public static final int ao = 17039570;
    public static final int ap = 17039571;
    public static final int aq = 17039566;
    public static final int ar = 17039561;
    public static final int as = 17039559;
    public static final int at = 17039564;
    public static final int au = 17039568;
    public static final int av = 17039567;
    public static final int aw = 17039572;
    public static final int ax = 17039562;
    public static final int ay = 17039368;
    public static final int az = 17040092;
    public static final int b = 17040329;
    public static final int bA = 17040193;
    public static final int bB = 17040192;
    public static final int bC = 17040195;
    public static final int bD = 17040194;
    public static final int bE = 17040201;
    public static final int bF = 17040191;
    public static final int bG = 17040200;
    public static final int bH = 17040199;
    public static final int bI = 17040123;
    public static final int bJ = 17040124;
    public static final int bK = 17040130;
    public static final int bL = 17040715;
    public static final int bM = 17040727;
    public static final int bN = 17040747;
    public static final int bO = 17040745;
    public static final int bP = 17040746;
    public static final int bQ = 17040716;
    public static final int bR = 17040733;
    public static final int bS = 17040732;
    public static final int bT = 17040730;
    public static final int bU = 17040731;
    public static final int bV = 17040740;
    public static final int bW = 17040741;
    public static final int bX = 17040735;
    public static final int bY = 17040739;
    public static final int bZ = 17040737;
    public static final int ba = 17040229;
    public static final int bb = 17040228;
    public static final int bc = 17040227;
    public static final int bd = 17040225;
    public static final int be = 17040226;
    public static final int bf = 17040646;
    public static final int bg = 17040647;
    public static final int bh = 17040625;
    public static final int bi = 17040626;
    public static final int bj = 17040627;
    public static final int bk = 17040628;
    public static final int bl = 17040631;
    public static final int bm = 17040629;
    public static final int bn = 17040630;
    public static final int bo = 17040198;
    public static final int bp = 17040190;
    public static final int bq = 17040197;
    public static final int br = 17040202;
    public static final int bs = 17040205;
    public static final int bt = 17040207;
    public static final int bu = 17040208;
    public static final int bv = 17040204;
    public static final int bw = 17040206;
    public static final int bx = 17040209;
    public static final int by = 17040203;
    public static final int bz = 17040196;
    public static final int c = 17040328;
    public static final int cA = 17040187;
    public static final int cB = 17040186;
    public static final int cC = 17040188;
    public static final int cD = 17040185;
    public static final int cE = 17040133;
    public static final int cF = 17040145;
    public static final int cG = 17040138;
    public static final int cH = 17040169;
    public static final int cI = 17040168;
    public static final int cJ = 17040170;
    public static final int cK = 17040172;
    public static final int cL = 17040181;
    public static final int cM = 17040173;
    public static final int cN = 17040179;
    public static final int cO = 17040174;
    public static final int cP = 17040136;
    public static final int cQ = 17040147;
    public static final int cR = 17040150;
    public static final int cS = 17040151;
    public static final int cT = 17040148;
    public static final int cU = 17040160;
    public static final int cV = 17040142;
    public static final int cW = 17040137;
    public static final int cX = 17040141;
    public static final int cY = 17040153;
    public static final int cZ = 17040152;
    public static final int ca = 17040738;
    public static final int cb = 17040734;
    public static final int cc = 17040736;
    public static final int cd = 17040724;
    public static final int ce = 17040729;
    public static final int cf = 17040721;
    public static final int cg = 17040723;
    public static final int ch = 17040726;
    public static final int ci = 17040725;
    public static final int cj = 17040722;
    public static final int ck = 17040728;
    public static final int cl = 17040748;
    public static final int cm = 17040720;
    public static final int cn = 17040743;
    public static final int co = 17040744;
    public static final int cp = 17040742;
    public static final int cq = 17040718;
    public static final int cr = 17040717;
    public static final int cs = 17040719;
    public static final int ct = 17039476;
    public static final int cu = 17040332;
    public static final int cv = 17040691;
    public static final int cw = 17040390;
    public static final int cx = 17040389;
    public static final int cy = 17040388;
    public static final int cz = 17040689;
    public static final int d = 17040756;
    public static final int dA = 17040590;
    public static final int dB = 17039477;
    public static final int dC = 17039501;
    public static final int dD = 17040322;
    public static final int dE = 17040321;
    public static final int dF = 17040320;
    public static final int dG = 17040352;
    public static final int dH = 17039495;
    public static final int dI = 17039492;
    public static final int dJ = 17039484;
    public static final int dK = 17039485;
    public static final int dL = 17039425;
    public static final int dM = 17039424;
    public static final int dN = 17039418;
    public static final int dO = 17039426;
    public static final int dP = 17040318;
    public static final int dQ = 17039498;
    public static final int dR = 17039499;
    public static final int dS = 17040429;
    public static final int dT = 17040430;
    public static final int dU = 17040406;
    public static final int dV = 17040407;
    public static final int dW = 17039369;
    public static final int dX = 17040375;
    public static final int dY = 17040566;
    public static final int dZ = 17040580;
    public static final int da = 17040144;
    public static final int db = 17040139;
    public static final int dc = 17040163;
    public static final int dd = 17040161;
    public static final int de = 17040164;
    public static final int df = 17040184;
    public static final int dg = 17040183;
    public static final int dh = 17040171;
    public static final int di = 17040165;
    public static final int dj = 17040166;
    public static final int dk = 17040167;
    public static final int dl = 17040156;
    public static final int dm = 17040157;
    public static final int dn = 17040158;
    public static final int do_ = 17040182;
    public static final int dp = 17040364;
    public static final int dq = 17040363;
    public static final int dr = 17039577;
    public static final int ds = 17040586;
    public static final int dt = 17040587;
    public static final int du = 17040588;
    public static final int dv = 17040706;
    public static final int dw = 17040705;
    public static final int dx = 17040707;
    public static final int dy = 17040704;
    public static final int dz = 17040589;
    public static final int e = 17040076;
    public static final int eA = 17039371;
    public static final int eB = 17040549;
    public static final int eC = 17040473;
    public static final int eD = 17040472;
    public static final int eE = 17039480;
    public static final int eF = 17040072;
    public static final int eG = 17040061;
    public static final int eH = 17040062;
    public static final int eI = 17040063;
    public static final int eJ = 17040053;
    public static final int eK = 17040058;
    public static final int eL = 17040057;
    public static final int eM = 17040054;
    public static final int eN = 17040064;
    public static final int eO = 17040065;
    public static final int eP = 17040073;
    public static final int eQ = 17040055;
    public static final int eR = 17040060;
    public static final int eS = 17040066;
    public static final int eT = 17040059;
    public static final int eU = 17040067;
    public static final int eV = 17040068;
    public static final int eW = 17040069;
    public static final int eX = 17040056;
    public static final int eY = 17040070;
    public static final int eZ = 17040071;
    public static final int ea = 17040350;
    public static final int eb = 17040555;
    public static final int ec = 17039573;
    public static final int ed = 17040612;
    public static final int ee = 17040611;
    public static final int ef = 17039415;
    public static final int eg = 17039416;
    public static final int eh = 17039417;
    public static final int ei = 17039432;
    public static final int ej = 17039437;
    public static final int ek = 17039434;
    public static final int el = 17039439;
    public static final int em = 17039438;
    public static final int en = 17039433;
    public static final int eo = 17039436;
    public static final int ep = 17039435;
    public static final int eq = 17039370;
    public static final int er = 17040404;
    public static final int es = 17040405;
    public static final int et = 17040333;
    public static final int eu = 17040316;
    public static final int ev = 17040103;
    public static final int ew = 17040102;
    public static final int ex = 17040101;
    public static final int ey = 17040755;
    public static final int ez = 17039491;
    public static final int f = 17040075;
    public static final int fA = 17040334;
    public static final int fB = 17040335;
    public static final int fC = 17040584;
    public static final int fD = 17040583;
    public static final int fE = 17039592;
    public static final int fF = 17039591;
    /**
     * From fG to fT the values rise by exactly one per name, 17040105 to 17040118. Neighbouring
     * entries elsewhere in this class mostly do not follow that pattern.
     */
    public static final int fG = 17040105;
    public static final int fH = 17040106;
    public static final int fI = 17040107;
    public static final int fJ = 17040108;
    public static final int fK = 17040109;
    public static final int fL = 17040110;
    public static final int fM = 17040111;
    public static final int fN = 17040112;
    public static final int fO = 17040113;
    public static final int fP = 17040114;
    public static final int fQ = 17040115;
    public static final int fR = 17040116;
    public static final int fS = 17040117;
    public static final int fT = 17040118;
    public static final int fU = 17040349;
    public static final int fV = 17040356;
    public static final int fW = 17040385;
    public static final int fX = 17040567;
    public static final int fY = 17040759;
    public static final int fZ = 17040423;
    public static final int fa = 17040050;
    public static final int fb = 17040052;
    public static final int fc = 17040048;
    public static final int fd = 17040046;
    public static final int fe = 17040040;
    public static final int ff = 17040034;
    public static final int fg = 17040038;
    public static final int fh = 17040044;
    public static final int fi = 17040036;
    public static final int fj = 17040042;
    public static final int fk = 17040049;
    public static final int fl = 17040051;
    public static final int fm = 17040047;
    public static final int fn = 17040045;
    public static final int fo = 17040039;
    public static final int fp = 17040033;
    public static final int fq = 17040037;
    public static final int fr = 17040043;
    public static final int fs = 17040035;
    public static final int ft = 17040041;
    public static final int fu = 17040083;
    public static final int fv = 17040084;
    public static final int fw = 17040086;
    public static final int fx = 17040085;
    public static final int fy = 17039584;
    public static final int fz = 17040319;
    public static final int g = 17040074;
    public static final int gA = 17039456;
    public static final int gB = 17039446;
    public static final int gC = 17039448;
    public static final int gD = 17039459;
    public static final int gE = 17039452;
    public static final int gF = 17039450;
    public static final int gG = 17039447;
    public static final int gH = 17039454;
    public static final int gI = 17039461;
    public static final int gJ = 17040231;
    public static final int gK = 17040312;
    public static final int gL = 17040315;
    public static final int gM = 17040313;
    public static final int gN = 17040314;
    public static final int gO = 17039372;
    public static final int gP = 17039373;
    public static final int gQ = 17039382;
    public static final int gR = 17040504;
    public static final int gS = 17040509;
    public static final int gT = 17040508;
    public static final int gU = 17040408;
    public static final int gV = 17040690;
    public static final int gW = 17039531;
    public static final int gX = 17039534;
    public static final int gY = 17039535;
    public static final int gZ = 17039532;
    public static final int ga = 17040424;
    public static final int gb = 17040426;
    public static final int gc = 17040425;
    public static final int gd = 17040427;
    public static final int ge = 17039538;
    public static final int gf = 17039539;
    public static final int gg = 17039548;
    public static final int gh = 17039549;
    public static final int gi = 17039550;
    public static final int gj = 17039540;
    public static final int gk = 17039541;
    public static final int gl = 17039542;
    public static final int gm = 17039543;
    public static final int gn = 17039544;
    public static final int go = 17039545;
    public static final int gp = 17039546;
    public static final int gq = 17039547;
    public static final int gr = 17039551;
    public static final int gs = 17040750;
    public static final int gt = 17039457;
    public static final int gu = 17039449;
    public static final int gv = 17039460;
    public static final int gw = 17039453;
    public static final int gx = 17039451;
    public static final int gy = 17039458;
    public static final int gz = 17039455;
    public static final int h = 17040077;
    public static final int hA = 17040121;
    public static final int hB = 17040450;
    public static final int hC = 17040452;
    public static final int hD = 17040449;
    public static final int hE = 17040451;
    public static final int hF = 17040455;
    public static final int hG = 17040456;
    public static final int hH = 17040460;
    public static final int hI = 17040457;
    public static final int hJ = 17040453;
    public static final int hK = 17040461;
    public static final int hL = 17040454;
    public static final int hM = 17040459;
    public static final int hN = 17040394;
    public static final int hO = 17040395;
    public static final int hP = 17040671;
    public static final int hQ = 17040672;
    public static final int hR = 17040688;
    public static final int hS = 17039383;
    public static final int hT = 17040568;
    public static final int hU = 17040551;
    public static final int hV = 17040605;
    public static final int hW = 17040603;
    public static final int hX = 17040602;
    public static final int hY = 17040604;
    public static final int hZ = 17039474;
    public static final int ha = 17039537;
    public static final int hb = 17039536;
    public static final int hc = 17039533;
    public static final int hd = 17039530;
    public static final int he = 17039488;
    public static final int hf = 17039486;
    public static final int hg = 17039487;
    public static final int hh = 17039490;
    public static final int hi = 17039519;
    public static final int hj = 17039489;
    public static final int hk = 17040234;
    public static final int hl = 17040591;
    public static final int hm = 17040633;
    public static final int hn = 17040634;
    public static final int ho = 17039462;
    public static final int hp = 17039589;
    public static final int hq = 17039590;
    public static final int hr = 17039588;
    public static final int hs = 17040466;
    public static final int ht = 17040465;
    public static final int hu = 17040463;
    public static final int hv = 17040462;
    public static final int hw = 17040467;
    public static final int hx = 17040119;
    public static final int hy = 17040120;
    public static final int hz = 17040122;
    /**
     * This field named i sits inside the class named i. An expression such as i.A written in this
     * class is read as an access on the int field, not on the class, and does not compile.
     */
    public static final int i = 17040520;
    public static final int iA = 17040495;
    public static final int iB = 17040493;
    public static final int iC = 17040497;
    public static final int iD = 17040494;
    public static final int iE = 17040480;
    public static final int iF = 17040478;
    public static final int iG = 17040482;
    public static final int iH = 17040481;
    public static final int iI = 17040486;
    public static final int iJ = 17040484;
    public static final int iK = 17040483;
    public static final int iL = 17040485;
    public static final int iM = 17040477;
    public static final int iN = 17040506;
    public static final int iO = 17040754;
    public static final int iP = 17040415;
    public static final int iQ = 17040418;
    public static final int iR = 17040420;
    public static final int iS = 17040421;
    public static final int iT = 17040422;
    public static final int iU = 17040419;
    public static final int iV = 17040564;
    public static final int iW = 17040562;
    public static final int iX = 17040561;
    public static final int iY = 17040563;
    public static final int iZ = 17040559;
    public static final int ia = 17039479;
    public static final int ib = 17040572;
    public static final int ic = 17040571;
    public static final int id = 17040358;
    public static final int ie = 17040317;
    public static final int if_ = 17040577;
    public static final int ig = 17040576;
    public static final int ih = 17040579;
    public static final int ii = 17040578;
    public static final int ij = 17039430;
    public static final int ik = 17039422;
    public static final int il = 17039419;
    public static final int im = 17040616;
    public static final int in = 17040614;
    public static final int io = 17040618;
    public static final int ip = 17040468;
    public static final int iq = 17040615;
    public static final int ir = 17040613;
    public static final int is = 17040617;
    public static final int it = 17039472;
    public static final int iu = 17039445;
    public static final int iv = 17039443;
    public static final int iw = 17039374;
    public static final int ix = 17039375;
    public static final int iy = 17040565;
    public static final int iz = 17040496;
    /**
     * Inside this class the simple name j refers to this int field, not to the sibling class
     * a_2.j. Code placed here that needs that class must write a_2.j.
     */
    public static final int j = 17040519;
    public static final int jA = 17040442;
    public static final int jB = 17040446;
    public static final int jC = 17040444;
    public static final int jD = 17040435;
    public static final int jE = 17040433;
    public static final int jF = 17040431;
    public static final int jG = 17040432;
    public static final int jH = 17040701;
    public static final int jI = 17039379;
    /**
     * These three constants are fixed at zero, unlike the other constants in this class. Being
     * compile-time constants, their zero is copied into callers. Using two of them as case labels
     * in one switch would give duplicate labels and a compile error.
     */
    public static final int jJ = 0;
    public static final int jK = 0;
    public static final int jL = 0;
    /**
     * Not final, so it starts at 0 and is not inlined: each read fetches the field's current
     * value, and an assignment from anywhere is seen through a_2.i.jM. Because it is not a
     * constant expression, it cannot serve as a case label. Nothing in this file assigns it.
     */
    public static int jM;
    /**
     * Not final and with no initializer, so jN, jO and jP hold null until some code assigns them.
     * Calling a method such as length() on one before that throws NullPointerException. Nothing in
     * this file sets them.
     */
    public static CharSequence jN;
    public static CharSequence jO;
    public static CharSequence jP;
    /**
     * Like jM, jQ and jR start at 0, are read fresh on every access rather than inlined, and are
     * not assigned anywhere in this file.
     */
    public static int jQ;
    public static int jR;
    public static final int ja = 17040560;
    public static final int jb = 17040557;
    public static final int jc = 17040558;
    public static final int jd = 17040386;
    public static final int je = 17040553;
    public static final int jf = 17039440;
    public static final int jg = 17039441;
    public static final int jh = 17039444;
    public static final int ji = 17040223;
    public static final int jj = 17040224;
    public static final int jk = 17040387;
    public static final int jl = 17040593;
    public static final int jm = 17040370;
    public static final int jn = 17039388;
    public static final int jo = 17039387;
    public static final int jp = 17040428;
    public static final int jq = 17040714;
    public static final int jr = 17040713;
    public static final int js = 17040712;
    public static final int jt = 17040434;
    public static final int ju = 17040438;
    public static final int jv = 17040437;
    public static final int jw = 17040436;
    public static final int jx = 17040447;
    public static final int jy = 17040443;
    public static final int jz = 17040441;
    public static final int k = 17040514;
    public static final int l = 17040513;
    public static final int m = 17040516;
    public static final int n = 17040515;
    public static final int o = 17040524;
    public static final int p = 17040523;
    public static final int q = 17040522;
    public static final int r = 17040521;
    public static final int s = 17040518;
    public static final int t = 17040517;
    public static final int u = 17040500;
    public static final int v = 17040499;
    public static final int w = 17040498;
    public static final int x = 17040143;
    public static final int y = 17040219;
    public static final int z = 17040221;
  }

  /**
   * Declares no members, so any expression of the form a_2.h.x fails to compile; the class can
   * still be named as a type.
   */
  public static final class h {}

  /**
   * Holds one writable static int and nothing else.
   */
  public static final class g {
    /**
     * Starts at 0 and is not final. One copy exists per loaded class, so every reader of a_2.g.a
     * sees the last value written, and a write here does not touch d.a.
     */
    public static int a;
  }

  /**
   * Holds a single compile-time constant, which callers get copied in at compile time.
   */
  public static final class f {
    /**
     * In hexadecimal, 17956864 is 0x01120000: 17956864 minus 16777216 leaves 1179648, which is
     * 0x120000. The low sixteen bits are zero.
     */
    public static final int a = 17956864;
  }

  /**
   * Has no members; like h and c, it can be named as a type but offers nothing to read.
   */
  public static final class e {}

  /**
   * Holds one writable static int, laid out the same way as g.
   */
  public static final class d {
    /**
     * Starts at 0 and is separate from g.a; writing either one leaves the other unchanged. Since
     * it is not final, readers see its current value rather than a copy fixed at compile time.
     */
    public static int a;
  }

  /**
   * Holds a single constant whose value is zero.
   */
  public static final class b_2 {
    /**
     * A zero compile-time constant, copied into each caller; changing it requires recompiling the
     * code that reads it.
     */
    public static final int a = 0;
  }

  /**
   * Declares no members.
   */
  public static final class c {}

  /**
   * Holds a single compile-time constant.
   */
  public static final class a_3 {
    /**
     * In hexadecimal, 16843464 is 0x010102C8: subtracting 16777216 leaves 66248, which is 0x102C8.
     * It shares the top byte 0x01 with the values in i and j, but its second byte is 0x01.
     */
    public static final int a = 16843464;
  }
}
