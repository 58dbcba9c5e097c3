/*
 * Turns a GLFilter into a GL program and runs it: load compiles, links and uploads textures,
 * renderForTexture draws one pass per call, and unload frees it all. The three share the program,
 * shader and texture handles, where 0 means none, so a render before a successful load or after
 * unload returns false without drawing.
 */
package com.syvitix.android.mediapicker.gl;

import com.syvitix.android.mediapicker.utils.Loggable;

import android.opengl.GLES20;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * A filter made ready on the GL thread: its linked program and its textures. Rendering draws a
 * full-target quad into the active GLTarget. The source image is sampler "inputImageTexture", the
 * filter's textures "inputImageTexture2", "inputImageTexture3" and so on.
 */
public class GLFilterContext extends GLES20 {
	/**
	 * Clip-space corners in triangle-strip order, so four vertices make two triangles that cover
	 * the whole target.
	 */
	private static final float[] QUAD = {-1f, -1f, 1f, -1f, -1f, 1f, 1f, 1f};
	private static final float[] TEXTURE_COORDS = {0f, 0f, 1f, 0f, 0f, 1f, 1f, 1f};

	private final GLFilter filter;
	private int program, vertexShader, fragmentShader;
	private GLTexture[] textures = new GLTexture[0];

	public GLFilterContext(GLFilter filter) {
		this.filter = filter;
	}

	/**
	 * Packs the floats into a direct native-order buffer of 4 bytes each; the position goes back
	 * to 0 so GL reads from the first value.
	 */
	private static FloatBuffer toBuffer(float[] values) {
		FloatBuffer buffer = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		buffer.put(values).position(0);
		return buffer;
	}

	/**
	 * Returns 0 after logging and deleting the shader when compilation fails, and load treats 0 as
	 * failure.
	 */
	private static int compile(int type, String source) {
		int shader = glCreateShader(type);
		glShaderSource(shader, source);
		glCompileShader(shader);
		int[] status = new int[1];
		glGetShaderiv(shader, GL_COMPILE_STATUS, status, 0);
		if (status[0] == 0) {
			Loggable.GLError("Cannot compile shader: %s", glGetShaderInfoLog(shader));
			glDeleteShader(shader);
			return 0;
		}
		return shader;
	}

	/**
	 * Compiles and links the program and uploads the textures. A failure leaves the program at 0,
	 * so renderForTexture reports it.
	 */
	public void load() {
		try {
			vertexShader = compile(GL_VERTEX_SHADER, filter.getVertexShader());
			fragmentShader = compile(GL_FRAGMENT_SHADER, filter.getFragmentShader());
			if (vertexShader == 0 || fragmentShader == 0)
				return;
			program = glCreateProgram();
			glAttachShader(program, vertexShader);
			glAttachShader(program, fragmentShader);
			// Attribute locations take effect only at link time, so they are bound before
			// glLinkProgram; 0 and 1 are the indices renderForTexture feeds.
			glBindAttribLocation(program, 0, "position");
			glBindAttribLocation(program, 1, "inputTextureCoordinate");
			glLinkProgram(program);
			int[] status = new int[1];
			glGetProgramiv(program, GL_LINK_STATUS, status, 0);
			if (status[0] == 0) {
				Loggable.GLError("Cannot link filter %s: %s", filter.getName(), glGetProgramInfoLog(program));
				glDeleteProgram(program);
				program = 0;
				return;
			}

			String[] paths = filter.getTextures();
			textures = new GLTexture[paths.length];
			for (int i = 0; i < paths.length; i++) {
				textures[i] = new GLTexture();
				textures[i].loadWithImage(ResourceLoader.getFilterTexture(paths[i]));
			}
		} catch (Throwable t) {
			// Any throw, a failing texture upload included, drops the program, so the filter
			// reports itself unloaded instead of drawing with missing textures.
			Loggable.GLError("Cannot load filter " + filter.getName(), t);
			if (program != 0)
				glDeleteProgram(program);
			program = 0;
		}
	}

	/**
	 * Returns false when the filter is not loaded or GL reports an error.
	 */
	public boolean renderForTexture(int sourceTexture) {
		if (program == 0)
			return false;
		glUseProgram(program);

		glActiveTexture(GL_TEXTURE0);
		glBindTexture(GL_TEXTURE_2D, sourceTexture);
		glUniform1i(glGetUniformLocation(program, "inputImageTexture"), 0);
		// Texture i sits on unit i+1 and sampler i+2: with two textures, inputImageTexture2 reads
		// unit 1 and inputImageTexture3 reads unit 2.
		for (int i = 0; i < textures.length; i++) {
			glActiveTexture(GL_TEXTURE1 + i);
			glBindTexture(GL_TEXTURE_2D, textures[i].texture());
			glUniform1i(glGetUniformLocation(program, "inputImageTexture" + (i + 2)), i + 1);
		}

		glVertexAttribPointer(0, 2, GL_FLOAT, false, 0, toBuffer(QUAD));
		glEnableVertexAttribArray(0);
		glVertexAttribPointer(1, 2, GL_FLOAT, false, 0, toBuffer(TEXTURE_COORDS));
		glEnableVertexAttribArray(1);

		glDrawArrays(GL_TRIANGLE_STRIP, 0, 4);
		glActiveTexture(GL_TEXTURE0);

		return !ResourceLoader.checkGlError("Filter " + filter.getName());
	}

	public void unload() {
		for (GLTexture texture : textures)
			texture.unload();
		textures = new GLTexture[0];
		if (program != 0)
			glDeleteProgram(program);
		if (vertexShader != 0)
			glDeleteShader(vertexShader);
		if (fragmentShader != 0)
			glDeleteShader(fragmentShader);
		// Zeroed handles let unload run twice and let load start over.
		program = vertexShader = fragmentShader = 0;
	}
}
