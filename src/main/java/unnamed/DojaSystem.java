/*
 * Holds the rendering system's global state behind the static instance: caches, loaders, the
 * stream handler, paths, surface flags and compact-mode settings. Many factory and query methods
 * are defaults that return null, zero or false, or throw, and subclasses may override them. The
 * other methods convert pixels into texture buffers, pick a model parser from the first two bytes,
 * set the projection and scale sizes. setCompact sets fontSize, scale and sizeLimit together, and
 * adjustForThreshold and scaleValue change their input only while sizeLimit is above 100.
 */
package unnamed;

import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ESPlugin.
 *
 * <p>レンダラやレンダラのパラメータ、使用するフォントやライトなどの状態を保持します。
 */
public class DojaSystem
{
	public TextureCache textureCache;
	public FrameCounter frameCounter;
	public ObjectLoader objectLoader;
	public static boolean enabled = true;
	/**
	 * Created when the class loads, from a default RendererConfig, so usesAlpha starts true and
	 * usesDepth and usesStencil start false unless another instance is assigned here.
	 */
	public static DojaSystem instance = new DojaSystem(new RendererConfig());
	public String paths[]=new String[0];	
	public PathRegistry resources=new PathRegistry();
	public String basePath="";
	int ids[]=new int[0];
	public BaseStreamHandler streamHandler = new BaseStreamHandler();
	public String name;
	public MeshProcessor meshProcessor = new MeshProcessor();
	/**
	 * Prefix that BaseStreamHandler.openStream puts in front of resource names. While it is empty,
	 * names resolve relative to the working directory.
	 */
	public String dataPath="";
	private int fontSize;
	/**
	 * Created lazily by getDepthBuffer and kept for later calls.
	 */
	Font depthBuffer;
	public ViewBase virtualScreen;
	private float scale;
	private int sizeLimit;
	public final boolean usesDepth;
	public final boolean usesStencil;
	public final boolean usesAlpha;
	public int[] palette;
	private boolean compactMode;
	/** Set once the platform's system is set up (AndroidDojaSystem.initSystem). */
	boolean ready;
	public boolean paused;
	/** Set while models load and draw through the native graphics library; the base draws in Java. */
	public boolean nativeRendering;

	public boolean isReady() {
		return ready;
	}
	

	protected DojaSystem(final RendererConfig config)
	{
		textureCache = TextureCache.getInstance();
		frameCounter = new FrameCounter();
		objectLoader = new ObjectLoader();
		paths=config.paths;
		basePath=config.basePath;
		ids=config.ids;
		usesDepth = config.depth;
		usesStencil = config.stencil;
		usesAlpha = config.alpha;
		palette=config.palette;
		// Applies the non-compact defaults: font size 12, scale 1.0 and size limit 100.
		setCompact(false);
	}

	public int showRequestDialog(final DialogRequest t)
	{
		throw new RuntimeException("Unimplematiton!");
	}

	public BasePlayer createRenderer(final int id)
	{
		return new RendererFrame(this);
	}

	public Font createDepthBuffer(final int bpp, final int z)
	{
		return null;
	}

	public Bitmap2 createBitmap(final GL10 gl, final int width, final int height, final int[] pixels, final int stride, final int length)
	{
		for(int i=0;i<pixels.length;i++){
			pixels[i]|=0xff000000;
		}
		final IntBuffer buffer=IntBuffer.allocate(width*height);
		// stride is used as the start offset, so width*height ints must fit in pixels after it or
		// put throws. The loop above forces the caller's own array to be opaque.
		buffer.put(pixels, stride , width * height);
		buffer.position(0);
		final Bitmap2 image=new RendererBitmap(this);
		image.width = width;
		image.height = height;
		image.texWidth = BufferUtil.nextPowerOfTwo(width);
		image.texHeight = BufferUtil.nextPowerOfTwo(height);
		image.buffer = buffer;
		return image;
	}

	/**
	 * Any exception from a parser is wrapped as "load_err", and data shorter than two bytes is
	 * wrapped the same way. Data that matches none of the four signatures ends in a separate
	 * RuntimeException.
	 */
	public Model loadModel(final GL10 gl, final byte[] data)
	{
		try
		{
			Model model;
			if(data[0]==(byte)0x4d&&data[1]==(byte)0x42)
			{
				model= ModelFactory.create(gl, data, "", 10);
				return model;
			}
			else if(data[0]==(byte)0x42&&data[1]==(byte)0x4d)
			{
				model= new ModelBuilder(gl, data, true);
				return model;
			}
			else if(data[0]==(byte)0x4d&&data[1]==(byte)0x54)
			{
				model= ModelFactory.create(data);
				return model;
			}
			else if(data[0]==(byte)0x44&&data[1]==(byte)0x34)
			{
				model= SpriteParser.parse(gl, data);
				return model;
			}
		} catch(final Exception e)
		{
			throw new RuntimeException("load_err",e);
		}
		throw new RuntimeException("invaild data");
	}

	public FigureMesh loadFigure(final Figure figure)
	{
		return new FigureMesh(figure);
	}

	public Texture createTexture(final ImageProvider ip)
	{
		return new TextureWrapper((ImageData)ip);
	}

	public void setScale(final float scale)
	{
		this.scale=scale;
	}

	public void onSystemCommand(final int index, final String[] labels) {
		
	}

	public void setPerspective(final GL10 gl, final float fov, final float as, final float near, final float far)
	{
		// For example, fov 90 and near 1 give c = 1, so the frustum spans -as..as horizontally and
		// -1..1 vertically.
		final float c = near * (float) Math.tan(fov * (Math.PI / 360d));	//half the field of view in radians
		final float a = -c;
		gl.glFrustumf(a * as, c * as, a, c, near, far);
	}

	public void setDebug(final boolean debug){
		
	}
	
	public SceneBase2 createInput()
	{
		throw new RuntimeException("Unimplematiton!");
	}

	public IntSize createFramebuffer(final int width, final int height)
	{
		return null;
	}

	public void setSeEnabled(final boolean paused){
		
	}
	
	/**
	 * Throws when findGl returns null. The base findGl always returns null, so only a subclass
	 * that overrides findGl gets a context.
	 */
	public GL10 getGl()
	{
		final GL10 gl = findGl();
		if (gl == null)
			throw new RuntimeException();
		return gl;
	}
	
	public Font createDepthBufferOfSize(final int d)
	{
		final int bpp;
		// The patterns are tested from the highest depth down, so a value that matches several
		// gets the largest. For example, 0x70000300 also contains the bits of 0x70000200 but
		// yields 30, and anything that matches none yields 12.
		if ((d & 0x70000300) == 0x70000300)
			bpp = 30;
		else if ((d & 0x70000200) == 0x70000200)
			bpp = 24;
		else if ((d & 0x70000100) == 0x70000100)
			bpp = 16;
		else
			bpp = 12;
		return createDepthBuffer(d, bpp);
	}

	public void setLowPower(final boolean enabled) {
		
	}

	public GL10 findGl()
	{
		return null;
	}

	public ImageLoader findFont(final String path)
	{
		return null;
	}
	
	public void setFontSize(final int i)
	{
		fontSize=i;
	}

	public TextFile findProgram(final String string)
	{
		return null;
	}

	public void exit()
	{
		System.exit(0);
	}

	public void setSizeLimit(final int i)
	{
		sizeLimit = i;
	}
	
	/**
	 * Compact mode sets font size 18, scale 0.85 and size limit 150. Only a limit above 100 makes
	 * adjustForThreshold and scaleValue alter their input.
	 */
	public void setCompact(final boolean compact)
    {
        this.compactMode = compact;
        if(compact)
        {
        	setFontSize(18);
        	setScale(0.85f);
        	setSizeLimit(150);
        }else
        {
        	setFontSize(12);
        	setScale(1.0f);
        	setSizeLimit(100);
        }
    }

	/**
	 * With a limit above 100, the result is sizeLimit*size/100, plus the original size when size
	 * is 1 or -1. At 150, size 10 gives 15, size 1 gives 1 + 1 = 2, and size -3 gives -4 because
	 * integer division truncates toward zero.
	 */
	public int adjustForThreshold(final int size){
		int r=size;
		if(sizeLimit>100)
		{
		    final int offset = sizeLimit * size / 100;
		    if (size != 1 && size != -1) {
		        r = 0;
		    }
		    r += offset;
		}
		return r;
	}

	public boolean isLowDetail() {
		return false;
	}

	/**
	 * In compact mode, 100 becomes 85 after multiplying by scale and truncating.
	 */
	public int scaleValue(final int v)
	{
		if(sizeLimit>100)
		{
			return (int)(v*scale);
		}
		return v;
	}

	public int identityValue(final int v){
		return v;
	}

	public boolean hasLoadingTask() {
		return false;
	}
	
	public boolean isPaused() {
		return false;
	}
	
	public int getFrameRate() {
		return 6;
	}
	
	/**
	 * Each call returns a new calculator, so digests never share state.
	 */
	public Digests createDigest(final String algorithm){
		return new DigestCalculator(algorithm);
	}
	
	public int getSignalStrength(){
		return 0;
	}
	
	/**
	 * The font size at the first call is fixed into the cached buffer, so a later setCompact does
	 * not change it.
	 */
	public Font getDepthBuffer() {
		if (depthBuffer == null)
			depthBuffer = createDepthBuffer(0x71100400, fontSize);
		return depthBuffer;
	}
	
	 public void onPause() {}
	 public void onResume() {}

	public int getFontSize() {
		return fontSize;
	}

	public float getScale() {
		return scale;
	}

	public int getSizeLimit() {
		return sizeLimit;
	}

	/** Images drawn at run time take the surface's format: RGBA 8888 (6) with alpha, else RGB 565 (3). */
	public int getImageFormat() {
		return usesAlpha ? 6 : 3;
	}

	/** The virtual screen's scale, whole and at least 1; 1 without a virtual screen. */
	public int getUiScale() {
		return virtualScreen != null ? Math.max(1, (int) virtualScreen.getScale()) : 1;
	}

}
