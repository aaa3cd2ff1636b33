package unnamed;

/**
 * A 4x4 float matrix stored as 16 floats at index i*4+j. transform multiplies a row vector on the
 * left, so translation lives in elements 12, 13 and 14.
 */
public class Matrix4 {
	public float[] elements = new float[16];
	/**
	 * A shared instance with a public array. Writing into it changes it for every user.
	 */
	public static final Matrix4 identity = new Matrix4(Vec4.UNIT_X, Vec4.UNIT_Y, Vec4.UNIT_Z, Vec4.UNIT_W);
	
	public Matrix4() {
		
	}
	
	/**
	 * Each argument fills four consecutive elements: col0 goes to elements 0 to 3, and col3 goes
	 * to 12 to 15.
	 */
	public Matrix4(Vec4 col0, Vec4 col1, Vec4 col2, Vec4 col3) {
	    this.set(0, 0, col0.x);
	    this.set(0, 1, col0.y);
	    this.set(0, 2, col0.z);
	    this.set(0, 3, col0.w);
	    this.set(1, 0, col1.x);
	    this.set(1, 1, col1.y);
	    this.set(1, 2, col1.z);
	    this.set(1, 3, col1.w);
	    this.set(2, 0, col2.x);
	    this.set(2, 1, col2.y);
	    this.set(2, 2, col2.z);
	    this.set(2, 3, col2.w);
	    this.set(3, 0, col3.x);
	    this.set(3, 1, col3.y);
	    this.set(3, 2, col3.z);
	    this.set(3, 3, col3.w);
	}
	
/*
// Method: orthographic
// Maps x and y from [-1,1] onto the rectangle at (left, top) of the given size,
// with y flipped, and z from [0,1] onto [near, far].
	 */
	public static void orthographic(float left, float top, float width, float height, float near, float far, Matrix4 output) {

	     // With left 0, top 0, width 640 and height 480, x -1 maps to 0 and x 1 maps to 640. y 1
	     // maps to 0 and y -1 maps to 480.
	     float halfWidth = .5f * width;
	     float halfHeight = .5f * height;
	     
	     output.set(0, 0, halfWidth);
	     output.set(0, 1, 0);
	     output.set(0, 2, 0);
	     output.set(0, 3, 0);

	     output.set(1, 0, 0);
	     output.set(1, 1, -halfHeight);
	     output.set(1, 2, 0);
	     output.set(1, 3, 0);

	     output.set(2, 0, 0);
	     output.set(2, 1, 0);
	     output.set(2, 2, far - near);
	     output.set(2, 3, 0);

	     output.set(3, 0, halfWidth + left);
	     output.set(3, 1, top + halfHeight);
	     output.set(3, 2, near);
	     output.set(3, 3, 1);
	     
	}
	
	
/*
// Method: perspective
// Create a perspective projection matrix.
//
// Parameters:
//  fovy - vertical field of view, expressed in radians.
//  aspect - aspect ratio (width / height)
//  near - the value of the near clipping plane.
//  far - the value of the far clipping plane.
//  output - the result matrix will be stored here.
	 */
	public static void perspective(float fovy, float aspect, float near, float far, Matrix4 output) {

	     // f is the cotangent of half the field of view, so a fovy of pi/2 gives f = 1. A fovy of
	     // 0 divides by zero, and so does near equal to far on the next line.
	     float f = (float) (Math.cos(.5f * fovy) / Math.sin(.5f * fovy));
	     float onetoFminusN = 1f / (near - far);
	     
	     output.set(0, 0, (1f / aspect) * f);
	     output.set(0, 1, 0);
	     output.set(0, 2, 0);
	     output.set(0, 3, 0);

	     output.set(1, 0, 0);
	     output.set(1, 1, f);
	     output.set(1, 2, 0);
	     output.set(1, 3, 0);

	     output.set(2, 0, 0);
	     output.set(2, 1,  0);
	     output.set(2, 2, onetoFminusN * (near + far));
	     // Copies -z into w, which gives the perspective divide after transform.
	     output.set(2, 3, -1f);

	     output.set(3, 0, 0);
	     output.set(3, 1, 0);
	     output.set(3, 2, 2 * near * far * onetoFminusN);
	     output.set(3, 3, 0f);

	}
	

/*
// Method: scale
// Builds a matrix that scales uniformly.
//
// Parameters:
//  amount - the amount to scale.
//  output - the result matrix will be stored here.
	 */
	public static void scale(float amount, Matrix4 output) {
	     output.set(0, 0, amount);
	     output.set(0, 1, 0);
	     output.set(0, 2, 0);
	     output.set(0, 3, 0);

	     output.set(1, 0, 0);
	     output.set(1, 1, amount);
	     output.set(1, 2, 0);
	     output.set(1, 3, 0);

	     output.set(2, 0, 0);
	     output.set(2, 1, 0);
	     output.set(2, 2, amount);
	     output.set(2, 3, 0);

	     output.set(3, 0, 0);
	     output.set(3, 1, 0);
	     output.set(3, 2, 0);
	     output.set(3, 3, 1f);
	}
	
/*
// Method: setIdentity
// Sets the matrix to the identity matrix.
	 */
	public static void setIdentity(Matrix4 m) {
		m.set(0, 0, 1.0f);
		m.set(0, 1, 0.0f);
		m.set(0, 2, 0.0f);
		m.set(0, 3, 0.0f);

		m.set(1, 0, 0.0f);
		m.set(1, 1, 1.0f);
		m.set(1, 2, 0.0f);
		m.set(1, 3, 0.0f);

		m.set(2, 0, 0.0f);
		m.set(2, 1, 0.0f);
		m.set(2, 2, 1.0f);
		m.set(2, 3, 0.0f);

		m.set(3, 0, 0.0f);
		m.set(3, 1, 0.0f);
		m.set(3, 2, 0.0f);
		m.set(3, 3, 1.0f);
	}
	
/*
// Method: multiply
// Multiplies two matrices.
// 
// Parameters:
// 	m1 - the first matrix.
// 	m2 - the second matrix.
// 	output - the result matrix.
// 
	 */
	public static void multiply(Matrix4 m1, Matrix4 m2, Matrix4 output) {

		// The result goes into a temporary so output may be m1 or m2. project relies on this when
		// it passes inv as both input and output.
		Matrix4 tmp = new Matrix4();
		
		// Element n combines m1 elements n%4, n%4+4, n%4+8 and n%4+12 with m2 elements 4*(n/4) to
		// 4*(n/4)+3.
		tmp.elements[0] = m1.elements[0] * m2.elements[0] + m1.elements[4] * m2.elements[1] + m1.elements[8] * m2.elements[2] + m1.elements[12] * m2.elements[3];
		tmp.elements[1] = m1.elements[1] * m2.elements[0] + m1.elements[5] * m2.elements[1] + m1.elements[9] * m2.elements[2] + m1.elements[13] * m2.elements[3];
		tmp.elements[2] = m1.elements[2] * m2.elements[0] + m1.elements[6] * m2.elements[1] + m1.elements[10] * m2.elements[2] + m1.elements[14] * m2.elements[3];
		tmp.elements[3] = m1.elements[3] * m2.elements[0] + m1.elements[7] * m2.elements[1] + m1.elements[11] * m2.elements[2] + m1.elements[15] * m2.elements[3];

		tmp.elements[4] = m1.elements[0] * m2.elements[4] + m1.elements[4] * m2.elements[5] + m1.elements[8] * m2.elements[6] + m1.elements[12] * m2.elements[7];
		tmp.elements[5] = m1.elements[1] * m2.elements[4] + m1.elements[5] * m2.elements[5] + m1.elements[9] * m2.elements[6] + m1.elements[13] * m2.elements[7];
		tmp.elements[6] = m1.elements[2] * m2.elements[4] + m1.elements[6] * m2.elements[5] + m1.elements[10] * m2.elements[6] + m1.elements[14] * m2.elements[7];
		tmp.elements[7] = m1.elements[3] * m2.elements[4] + m1.elements[7] * m2.elements[5] + m1.elements[11] * m2.elements[6] + m1.elements[15] * m2.elements[7];

		tmp.elements[8] = m1.elements[0] * m2.elements[8] + m1.elements[4] * m2.elements[9] + m1.elements[8] * m2.elements[10] + m1.elements[12] * m2.elements[11];
		tmp.elements[9] = m1.elements[1] * m2.elements[8] + m1.elements[5] * m2.elements[9] + m1.elements[9] * m2.elements[10] + m1.elements[13] * m2.elements[11];
		tmp.elements[10] = m1.elements[2] * m2.elements[8] + m1.elements[6] * m2.elements[9] + m1.elements[10] * m2.elements[10] + m1.elements[14] * m2.elements[11];
		tmp.elements[11] = m1.elements[3] * m2.elements[8] + m1.elements[7] * m2.elements[9] + m1.elements[11] * m2.elements[10] + m1.elements[15] * m2.elements[11];

		tmp.elements[12] = m1.elements[0] * m2.elements[12] + m1.elements[4] * m2.elements[13] + m1.elements[8] * m2.elements[14] + m1.elements[12] * m2.elements[15];
		tmp.elements[13] = m1.elements[1] * m2.elements[12] + m1.elements[5] * m2.elements[13] + m1.elements[9] * m2.elements[14] + m1.elements[13] * m2.elements[15];
		tmp.elements[14] = m1.elements[2] * m2.elements[12] + m1.elements[6] * m2.elements[13] + m1.elements[10] * m2.elements[14] + m1.elements[14] * m2.elements[15];
		tmp.elements[15] = m1.elements[3] * m2.elements[12] + m1.elements[7] * m2.elements[13] + m1.elements[11] * m2.elements[14] + m1.elements[15] * m2.elements[15];

		System.arraycopy(tmp.elements, 0, output.elements, 0, output.elements.length);
	}
	
/*
// Method: project
// Project a vector from screen to world coordinates.
// 
// Parameters:
// 	v - the point on the screen.
// 	projectionMatrix - the projection matrix.
// 	viewCameraMatrix - the view matrix of the camera (takes world to eye/camera coordinates).
// 	worldMatrix - the world tranform to take object space to world coordinates. 
// 	viewportMatrix - the viewport matrix.
// 	output - the result vector. Returned in world coordinates.
	 */
	public static void project(Vec32 v, Matrix4 projectionMatrix, Matrix4 viewCameraMatrix, Matrix4 worldMatrix, Matrix4 viewportMatrix, Vec32 output) {

		// Allocates two temporaries on every call. The four matrices are combined in this order,
		// and the result is handed to invert before use.
		Matrix4 inv = new Matrix4();
		Vec4 input = new Vec4(v.x, v.y, v.z, 1f);
		
		multiply(worldMatrix, viewportMatrix, inv);
		multiply(viewCameraMatrix, inv, inv);
		multiply(projectionMatrix, inv, inv);
		DojaSystem.instance.resources.invert(inv.elements);
		
		transform(input, inv, input);

		
		// Homogeneous divide. A w of 0 gives infinite or NaN components.
		output.x = (input.x / input.w);
		output.y = (input.y / input.w);
		output.z = (input.z / input.w);
		return;
	}
	
	/**
	 * x uses elements 0, 4, 8 and 12, and so on per component. All four results are computed
	 * before any write, so output may be input.
	 */
	static void transform(Vec4 input, Matrix4 m, Vec4 output) {
		float x, y, z, w;
		x = (input.x * m.get(0, 0)) + (input.y * m.get(1, 0)) + (input.z * m.get(2, 0)) + (input.w * m.get(3, 0));
		y = (input.x * m.get(0, 1)) + (input.y * m.get(1, 1)) + (input.z * m.get(2, 1)) + (input.w * m.get(3, 1));
		z = (input.x * m.get(0, 2)) + (input.y * m.get(1, 2)) + (input.z * m.get(2, 2)) + (input.w * m.get(3, 2));
		w = (input.x * m.get(0, 3)) + (input.y * m.get(1, 3)) + (input.z * m.get(2, 3)) + (input.w * m.get(3, 3));
		
		output.x = x;
		output.y = y;
		output.z = z;
		output.w = w;
	}	
	
	/**
	 * Same as transform with w fixed at 1. Elements 12 to 14 add translation, and elements 3, 7,
	 * 11 and 15 are ignored.
	 */
	static void transformPoint(Vec32 input, Matrix4 m, Vec32 output) {
		float x, y, z;
		x = (input.x * m.get(0, 0)) + (input.y * m.get(1, 0)) + (input.z * m.get(2, 0)) + m.get(3, 0);
		y = (input.x * m.get(0, 1)) + (input.y * m.get(1, 1)) + (input.z * m.get(2, 1)) + m.get(3, 1);
		z = (input.x * m.get(0, 2)) + (input.y * m.get(1, 2)) + (input.z * m.get(2, 2)) + m.get(3, 2);
		
		output.x = x;
		output.y = y;
		output.z = z;
	}	
	
/*
// Method: lookAt
// Builds a view matrix for a camera at eye looking toward center.
	 */
	public static void lookAt(Vec32 eye, Vec32 center, Vec32 up, Matrix4 output) {
		
		// f points from center to eye. side = up x f and u = f x side.
		Vec32 side = new Vec32(), u = new Vec32(), f = new Vec32(), negEye = new Vec32();

		Vec32.subtract(eye, center, f);
		f.normalize();
		
		// If up is parallel to the view direction, side is zero and normalize leaves it zero, so
		// the matrix degenerates.
		Vec32.cross(up, f, side);
		Vec32.cross(f, side, u);
		side.normalize(); 
		u.normalize();

		output.set(0, 0, side.x);
		output.set(0, 1, u.x);
		output.set(0, 2, f.x);
		output.set(0, 3, 0f);
		output.set(1, 0, side.y);
		output.set(1, 1, u.y);
		output.set(1, 2, f.y);
		output.set(1, 3, 0f);
		output.set(2, 0, side.z);
		output.set(2, 1, u.z);
		output.set(2, 2, f.z);
		output.set(2, 3, 0f);
		output.set(3, 0, 0f);
		output.set(3, 1, 0f);
		output.set(3, 2, 0f);
		output.set(3, 3, 1f);

		// transformPoint reads elements 12 to 14, which are still 0 here. The translation becomes
		// -eye rotated by the 3x3 part written above.
		Vec32.negate(eye, negEye);
		transformPoint(negEye, output, negEye);
		output.setTranslation(negEye);
	}
	
/*
// Method: get
// Get a value out of the matrix.
// 
// Parameters:
//  i - the row.
//  j - the column.
//  
// Notes:
//  (0,0) is the upper-left and (3,3) is the lower-right.
	 */
	public float get(int i, int j) {
		// i and j must be 0 to 3. For example, (0,4) reads the same element as (1,0), and indexes
		// past 15 throw.
		return elements[i*4+j];
	}

/*
// Method: setTranslation
// Sets the translation component of the matrix.
	 */
	public void setTranslation(float x, float y, float z) {
		this.set(3, 0, x);
		this.set(3, 1, y);
		this.set(3, 2, z);
	}

/*
// Method: set
// Puts a value into the matrix.
// 
// Parameters:
//  i - the row.
//  j - the column.
//  value - the value.
//  
// Notes:
//  (0,0) is the upper-left and (3,3) is the lower-right.
	 */
	public void set(int i, int j, float value) {
		elements[i*4+j] = value;
	}
	
/*
// Method: setTranslation
// Sets the translation component of the matrix.
// 
// Parameters:
// 	v - the translation.
	 */
	public void setTranslation(Vec32 v) {
		setTranslation(v.x, v.y, v.z);
	}
}
