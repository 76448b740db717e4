/*
 * Converts between WGS84 latitude and longitude in degrees and planar grid coordinates of a
 * Transverse Mercator projection on the GRS80 ellipsoid, with a 24° central meridian, a scale of
 * 0.9996 and a 500 km false easting. The forward path shifts the datum through geocentric XYZ in
 * displace_geodetic_system and then applies the projection series. The inverse path first finds
 * the footpoint latitude with fit, undoes the projection series, and then shifts the datum back.
 * Each call builds its own DATUM objects through initialize_datum, so no state is shared between
 * calls. Input or output outside the accepted ranges returns null.
 */
package sollerix.lib.gps;

public class GeoEgsa
{
	private final static double PI180 = Math.PI/180;   

	private final static double GS_GRS80_Alpha = 6378137.0;
	private final static double GS_GRS80_F_INV = 298.257222101;

	private final static double GS_GR87_DX = -199.72;
	private final static double GS_GR87_DY =	74.03;
	private final static double GS_GR87_DZ = 246.02;

	private final static double GS_WGS84_DX = 0.0;
	private final static double GS_WGS84_DY =	0.0;
	private final static double GS_WGS84_DZ = 0.0;

	private final static double GS_WGS84_F_INV = 298.257223563;
	private final static double GS_WGS84_Alpha = 6378137.0;

	/* Supported geodetic systems */
	private enum GSTYPE 
	{ 
		GR87, 
		WGS84, 
		;
	}
	
	/**
	 * Holds the ellipsoid and projection parameters. Only initialize_datum fills them, and e2 and
	 * et2 are derived from f, so a DATUM must pass through it before any use.
	 */
	static class DATUM {
		double BigSemiaxis;
		double f;
	  double dX, dY, DZ;
	  double e2;
	  double x0;
	  double lambda0;
	  double kappa0;
	  double et2;
		}
	
	public static class XYZ {
		public double X;
		public double Y;
		public double Z;
	}
		
	public static class PhiLamda {
		public double phi;
		public double lamda;
	}
	
	private static double Asin(double x) {
		return Math.asin(x);
	}

	/**
	 * Returns the meridian arc length in metres from the equator to phi (radians), as a series in
	 * e2. Here t2, t4 and t6 are e2 raised to the 2nd, 3rd and 4th powers. fit inverts this
	 * function to find a latitude from a northing.
	 */
	private double ellipsoid_arc(double phi, DATUM datum)
	{
		double t2, t4, t6;

		t2 = datum.e2 * datum.e2;
		t4 = t2 * datum.e2;
		t6 = t4 * datum.e2;
		return datum.BigSemiaxis * ((1.0 - datum.e2)) * ((1.0 + 0.75*datum.e2 + 0.703125 * t2 + 0.68359375 * t4 + 0.67291259765625 * t6) * phi
					- (0.375*datum.e2 + 0.46875 * t2 + 0.5126953125 * t4 + 0.538330078125 * t6) * Math.sin(2.0 * phi)
					+ (0.05859375 * t2 + 0.1025390625* t4 + 0.25 * t6) * Math.sin(4.0 * phi)
					- (0.0113932291666667 * t4 + 0.025634765625 * t6) * Math.sin(6.0 * phi)
					+ (0.00240855150477123 * t6) * Math.sin(8.0 * phi));
	}




	/*
	 ** Compute the radius of curvature in the prime vertical.
	 */
	private double ellipsoid_main_normal_section_radius(double sphi, DATUM datum)
	{
		// N = a / sqrt(1 - e2 sin²φ). It takes the sine rather than the angle, so callers pass
		// Math.sin(phi). At the equator sphi = 0, which gives exactly BigSemiaxis.
		return datum.BigSemiaxis / Math.sqrt(1.0 - datum.e2*sphi*sphi);
	}


	/**
	 * GR87 gets non-zero geocentric offsets, while any other system gets the WGS84 values with
	 * zero offsets. The projection constants x0, lambda0 and kappa0 are the same for both.
	 */
	private void initialize_datum(DATUM datum, GSTYPE system)
	{

	/*
	 ** Semiaxis is the equatorial radius of the ellipsoid and f is its flattening.
	 */
		if (system == GSTYPE.GR87) {
			datum.BigSemiaxis = GS_GRS80_Alpha;
			datum.f = 1.0/GS_GRS80_F_INV;
			datum.dX = GS_GR87_DX;
			datum.dY = GS_GR87_DY;
			datum.DZ = GS_GR87_DZ;
		} else {
			datum.BigSemiaxis	=	GS_WGS84_Alpha;
			datum.f			=	1.0/GS_WGS84_F_INV;
			datum.dX = GS_WGS84_DX;
			datum.dY = GS_WGS84_DY;
			datum.DZ = GS_WGS84_DZ;
			}

	/*
	 **	Compute squared eccentricity - e^2.
	 */

		datum.e2 = 1.0 - (1.0 - datum.f) * (1.0 - datum.f);

	/*
	 ** False easting of 500km.
	 */

			datum.x0 = 500000.0;

	/*
	 ** Central meridian in radians.
	 */

		datum.lambda0 = 0.418879020478639;	/* 24o */


		// Scale factor on the central meridian. The forward projection multiplies by it and fit
		// divides the northing by it.
		datum.kappa0 = 0.9996;

	/*
	 ** Compute the second eccentricity squared.
	 */

		datum.et2 = datum.e2 / (1.0 - datum.e2);
	}

	/*
	 ** Compute phi value for a true distance M along the prime meridian.
	 */
	private double fit(double M, DATUM datum)
	{
		double x_n, x_k;
		long counter;

		// The northing was scaled by kappa0, so y / kappa0 is the true meridian arc that must be
		// matched.
		M /= datum.kappa0;

		// The first guess treats the meridian as a circle of radius a.
		x_k = M / datum.BigSemiaxis;
		counter = 0;

		while (true) {
			// The arc error in metres is divided by the radius N to turn it into a latitude
			// correction in radians.
			x_n = x_k + (M - ellipsoid_arc(x_k, datum)) / ellipsoid_main_normal_section_radius(Math.sin(x_k), datum);

			// The loop ends when the step falls below 1e-17 rad or after 100 iterations, so it
			// always ends. Either way, x_n holds the last estimate.
			if (Math.abs(x_n - x_k) > 1e-17 && ++counter < 100)
				x_k = x_n;
			else
				break;
		}

		return(x_n);
	
	}

	private void philambda_to_xyz(double phi, double lamda, XYZ xyz, DATUM datum)
	{
		// Assumes zero height, so the XYZ point lies on the ellipsoid surface: X = N cosφ cosλ, Y
		// = N cosφ sinλ, Z = N(1-e2) sinφ.
		xyz.X = ellipsoid_main_normal_section_radius(Math.sin(phi), datum) * Math.cos(phi) * Math.cos(lamda);
		xyz.Y = ellipsoid_main_normal_section_radius(Math.sin(phi), datum) * Math.cos(phi) * Math.sin(lamda);
		xyz.Z = ellipsoid_main_normal_section_radius(Math.sin(phi), datum) * (1.0 - datum.e2) * Math.sin(phi);
	}

	/**
	 * Treats the ellipsoid as a sphere of radius BigSemiaxis. A |z| at or above that radius clamps
	 * phi to ±90°.
	 */
	private void sphere_xyz_to_philambda(double x, double y, double z, PhiLamda philamda, double BigSemiaxis)
	{
		if (Math.abs(z) < BigSemiaxis)
			philamda.phi = Asin(z/BigSemiaxis);
		else
			philamda.phi = (z > 0.0) ? (Math.PI/2) : (-Math.PI/2);
		/*
		 ** Compute spherical longitude.
		 */

		if (Math.abs(x) > 0.001)
			philamda.lamda = Math.atan(y / x);
		else
			philamda.lamda = (y > 0.0) ? (Math.PI/2) : (-Math.PI/2);

		if (x < 0.0)
			philamda.lamda = Math.PI - philamda.lamda;
	}




	/**
	 * The longitude comes from the spherical pass and is not changed afterwards; only phi is
	 * refined here.
	 */
	private void ellipsoid_xyz_to_philambda(double x, double y, double z, PhiLamda g, DATUM datum)
	{
		long	n;
		double t1;
		double e2q;
		double m = datum.BigSemiaxis;

		/* Get an initial estimate of phi, using a spherical approximation
		 ** of the ellipsoid.
		 */

		sphere_xyz_to_philambda(x,y,z,g,m);

		/* Begin an iterative loop - loop control is controlled internally.
		 */

		n = 0;
		// Since 1 + et2 = 1/(1 - e2), this starting phi is atan(z / ((1 - e2)·p)), the latitude of
		// a point at zero height.
		e2q = z * (1.0 + datum.et2);

		t1   = Math.sqrt(x*x + y*y);
		g.phi = Math.atan(e2q / t1);

		while (true) {
			/* Get a new estimate of Major Normal Section Radius. */
			t1   = ellipsoid_main_normal_section_radius(Math.sin(g.phi), datum);
			// Fixed-point update tanφ = (z + e2·N·sinφ) / p, using the N just computed from the
			// previous phi.
			g.phi  = Math.atan((z + datum.e2 * t1*Math.sin(g.phi))/Math.sqrt(x*x + y*y));

			// Convergence is tested on N, not on phi. The loop stops once N changes by less than
			// 0.05 mm, or after 100 passes. The first comparison is made against a.
			if (Math.abs(t1 - m) > 0.00005 && ++n < 100)
				m = t1;
			else
				break;
		}

	}






	/*
	 *	phi and lamda are in degrees.
	 */
	private XYZ gr87_philambda_to_xy(double phi_deg, double lamda_deg)
	{

		XYZ gi = new XYZ();
		DATUM Grs87Datum = new DATUM();
		double 	ni,eta2,tan_phi,tan_phi2;
		double 	A, l;
		double 	m;
		double lamda = lamda_deg * PI180;
		double phi = phi_deg * PI180;

		initialize_datum(Grs87Datum,GSTYPE.GR87);
		gi.X = 0.0;
		gi.Y = 0.0;

		// l is the longitude offset from the 24° meridian. A = l·cosφ is the series variable for
		// both coordinates.
		l = (lamda-Grs87Datum.lambda0);

		tan_phi	= Math.tan(phi);

		eta2 = (Grs87Datum.e2 * Math.cos(phi)*Math.cos(phi))/
		 (1.0 - Grs87Datum.e2);
	
		A = l * Math.cos(phi);
	
		ni = ellipsoid_main_normal_section_radius(Math.sin(phi),Grs87Datum);
	
		m = ellipsoid_arc(phi,Grs87Datum);
	
		tan_phi2	= tan_phi*tan_phi;
	
		// Easting series in A up to A⁵, then scaled by kappa0·N and offset by x0. A point on the
		// central meridian (A = 0) gives exactly 500000.
		gi.X += (1.0 + ((1.0 - tan_phi2 + eta2)/6.0 + (5.0 - 18.0*tan_phi2 + tan_phi2*tan_phi2 +
								14.0*eta2 - 58.0*tan_phi2*eta2) * A*A/(120.0)) * A*A) * A;
		gi.X = gi.X * Grs87Datum.kappa0 * ni + Grs87Datum.x0;

	
		// Northing is the meridian arc plus the A², A⁴ and A⁶ terms, all scaled by kappa0. No
		// false northing is added.
		gi.Y += m;
		gi.Y += tan_phi/2.0 * ni * A*A;
		gi.Y += tan_phi/24.0 * (5.0 - tan_phi2 + 9.0 * eta2 + 4.0 * eta2 * eta2) * (ni * A*A*A*A);
		gi.Y += tan_phi/720.0 * (61.0 - 58.0 * tan_phi2) * (ni * A*A*A*A*A*A);
		gi.Y *= Grs87Datum.kappa0;

	// Reject results outside the grid bounds
	
		if (gi.X < 0.0 || gi.X > 1100000.0 || gi.Y<3800000 || gi.Y>4700000)
			return null;
		else
			return gi;

	}

	/**
	 * Returns radians. M is the footpoint latitude, whose arc equals y / kappa0, and Asdemno = (x
	 * - 500000) / (kappa0·N).
	 */
	private PhiLamda gr87_xy_to_philambda(double x, double y)
	{
		DATUM Grs87Datum = new DATUM();
		PhiLamda gr		 = new PhiLamda();
		double l,Asdemno;
		double t, M, N, Q;

		initialize_datum(Grs87Datum,GSTYPE.GR87);

		gr.phi = 0.0;
		gr.lamda = 0.0;

		l = x - Grs87Datum.x0;
		M = fit(y,Grs87Datum);
		N = ellipsoid_main_normal_section_radius(Math.sin(M), Grs87Datum);
		t = Math.tan(M);

		Q = Grs87Datum.et2 * Math.cos(M)*Math.cos(M);

		/* Get preliminary results. */
		Asdemno = l/(Grs87Datum.kappa0 * N);

		// Horner form of phi = M + t·D²·(-(1+Q)/2 + D²·((5+…)/24 - (61+…)·D²/720)), with D =
		// Asdemno. Each *= scales everything accumulated so far, so the order of these lines
		// matters.
		gr.phi += - (61.0 + 90.0*t*t + 45.0*t*t*t*t) * Asdemno*Asdemno/720.0;
		gr.phi += ( 5.0 + 3.0*t*t + 6.0*Q - 3.0*Q*Q - 6.0*t*t*Q - 9.0*t*t*Q*Q)
				  /24.0;
		gr.phi *= Asdemno*Asdemno;
		gr.phi += -(1.0 + Q)/2.0;
		gr.phi *= Asdemno*Asdemno;
		gr.phi *= t;
		gr.phi += M;

		// Horner form of lamda = lambda0 + D·(1 - (1+2t²+Q)·D²/6 + (5+…)·D⁴/120) / cos M.
		gr.lamda += (5.0 + 28.0*t*t + 24.0*t*t*t*t + 6.0*Q + 8.0*t*t*Q) * Asdemno*Asdemno
			/120.0;
		gr.lamda += - (1.0 + 2.0*t*t + Q) / 6.0;
		gr.lamda *= Asdemno*Asdemno;
		gr.lamda += 1.0;
		gr.lamda *= Asdemno;
		gr.lamda /= Math.cos(M);
		gr.lamda += Grs87Datum.lambda0;

		/* Result is in radians. */
		return gr;
	}



	/*
	 ** Moves geodetic coordinates from one datum to another through
	 ** geocentric coordinates, using the displacement parameters
	 ** (dX, dY & DZ) of both datums.
	 ** The input parameters are in radians.
	 */

	private PhiLamda displace_geodetic_system(double phi, double lamda, GSTYPE from, GSTYPE to)
	{
		// The shift is a pure translation: source offsets minus target offsets are added to XYZ.
		// Because the WGS84 offsets are zero, WGS84→GR87 subtracts the GR87 offsets and GR87→WGS84
		// adds them. The forward step uses the source ellipsoid and the inverse step uses the
		// target ellipsoid.
		XYZ g8		= new XYZ();
		PhiLamda geoc	= new PhiLamda();
		DATUM geo1 = new DATUM();
		DATUM geo2 = new DATUM();

		initialize_datum(geo1,from);
		initialize_datum(geo2,to);

		/* First, get geocentric coordinates in the source system.
		 */

		philambda_to_xyz(phi,lamda,g8,geo1);

		/* Now, move to the target geocentric system.
		 */

		g8.X += geo1.dX - geo2.dX;
		g8.Y += geo1.dY - geo2.dY;
		g8.Z += geo1.DZ - geo2.DZ;

	  /* Finally, get back to the phi, lamda of the target system
	     */

		ellipsoid_xyz_to_philambda(g8.X,g8.Y,g8.Z,geoc,geo2);
		return geoc;
	}


	/**
	 * Takes degrees. Input outside 34–43°N or 18–30°E returns null before any computation. A
	 * projected point outside the grid bounds also returns null.
	 */
	public XYZ wgs84_philambda_to_gr87_xy(double phi, double lamda)
	{
		XYZ	xy;

		if (phi<34 || phi>43 || lamda<18 || lamda>30)
			return null;

		PhiLamda egsa = displace_geodetic_system(phi*PI180, lamda*PI180, GSTYPE.WGS84, GSTYPE.GR87);
		// The shift returns radians, but gr87_philambda_to_xy expects degrees, hence the division.
		xy = gr87_philambda_to_xy(egsa.phi/PI180, egsa.lamda/PI180);
		return xy;
	}

	public PhiLamda gr87_xy_to_wgs84_philambda(double x, double y)
	{
		PhiLamda resPhilamda;
	
		// Input outside these bounds returns null. The lower northing limit here is 3400000, while
		// the forward method rejects results below 3800000.
		if (x<0 || x>1100000 || y<3400000 || y>4700000)
			return null;

		// Stays in radians, as displace_geodetic_system expects. Conversion to degrees happens
		// only after the shift.
		resPhilamda = gr87_xy_to_philambda(x, y);
		resPhilamda = displace_geodetic_system(resPhilamda.phi, resPhilamda.lamda, GSTYPE.GR87, GSTYPE.WGS84);
		resPhilamda.phi /= PI180;
		resPhilamda.lamda /= PI180;
		return resPhilamda;
	}

	@SuppressWarnings("unused")
	private PhiLamda gr87_philambda_to_wgs84_philambda(double phi, double lamda)
		{
		// Takes GR87 degrees and returns WGS84 degrees. Its latitude limit of 44° is wider than
		// the public forward method's limit of 43°.
		if (lamda<18 || lamda>30 || phi<34 || phi>44)
			return null;
		PhiLamda wgs84 = displace_geodetic_system(phi*PI180, lamda*PI180, GSTYPE.GR87, GSTYPE.WGS84);
		wgs84.phi /= PI180;
		wgs84.lamda /= PI180;
		return wgs84;
		}

	@SuppressWarnings("unused")
	private PhiLamda wgs84_philambda_to_gr87_philambda(double phi, double lamda)
		{
		// Unlike its sibling, it takes and returns radians and applies no range check.
		return displace_geodetic_system(phi, lamda, GSTYPE.WGS84, GSTYPE.GR87);
  }

	}
