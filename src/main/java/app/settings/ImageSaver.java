/*
 * Holds a table of named int values in public static fields and has no methods. The class is
 * abstract, so it cannot be instantiated directly and serves only as a holder for these values.
 * None of the fields is final, so any code in the program can reassign them, and every reader then
 * sees the last value written.
 */
package app.settings;

public abstract class ImageSaver {

   /**
    * First group, resA through resM: thirteen values stored in ascending order.
    */
   public static int resA = 2131624113;
   public static int resB = 2131624116;
   public static int resC = 2131624118;
   public static int resD = 2131624122;
   public static int resE = 2131624128;
   public static int resF = 2131624133;
   public static int resG = 2131624134;
   public static int resH = 2131624139;
   public static int resI = 2131624140;
   public static int resJ = 2131624143;
   public static int resK = 2131624144;
   public static int resL = 2131624148;
   public static int resM = 2131624155;
   /**
    * Second group, resLa through resLz: twenty-six values, also ascending, and every one is lower
    * than resA, the smallest value in the first group.
    */
   public static int resLa = 2131623942;
   public static int resLb = 2131623944;
   public static int resLc = 2131623990;
   public static int resLd = 2131623991;
   public static int resLe = 2131624002;
   public static int resLf = 2131624003;
   public static int resLg = 2131624008;
   public static int resLh = 2131624011;
   public static int resLi = 2131624015;
   public static int resLj = 2131624018;
   public static int resLk = 2131624019;
   public static int resLl = 2131624023;
   public static int resLm = 2131624025;
   public static int resLn = 2131624026;
   public static int resLo = 2131624074;
   public static int resLp = 2131624080;
   public static int resLq = 2131624082;
   public static int resLr = 2131624085;
   public static int resLs = 2131624087;
   public static int resLt = 2131624088;
   public static int resLu = 2131624091;
   public static int resLv = 2131624095;
   public static int resLw = 2131624097;
   public static int resLx = 2131624102;
   public static int resLy = 2131624103;
   public static int resLz = 2131624110;
}
