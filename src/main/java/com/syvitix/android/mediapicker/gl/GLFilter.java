package com.syvitix.android.mediapicker.gl;

import com.syvitix.android.mediapicker.providers.AssetsProvider;

import java.io.IOException;

/**
 * One colour filter as listed in ImageProcessor.Filters: its name and the texture files that its
 * fragment shader samples after the source image. The files live in the filter's own folder.
 */
public class GLFilter {
	static final String VERTEX_SHADER = "filter.vsh";

	private final String name;
	private final String[] textures;

	public GLFilter(String[] row) {
		name = row[0].toLowerCase();
		textures = new String[row.length - 1];
		for (int i = 1; i < row.length; i++) {
			textures[i - 1] = AssetsProvider.getFiltersFolder() + name + "/" + row[i];
		}
	}

	public String getName() {
		return name;
	}

	/**
	 * Texture paths from the assets root, in the order of the shader's samplers.
	 */
	public String[] getTextures() {
		return textures;
	}

	String getVertexShader() throws IOException {
		return ResourceLoader.getCommonShader(VERTEX_SHADER);
	}

	String getFragmentShader() throws IOException {
		return ResourceLoader.getFilterShader(name);
	}
}
