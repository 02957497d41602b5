/*
 * Stand-in for Bukkit's firework effect and its builder: the colours and the shape of one burst.
 */
package org.bukkit;

import java.util.ArrayList;
import java.util.List;

public final class FireworkEffect {
	public enum Type {
		BALL, BALL_LARGE
	}

	private final List<Color> colors;
	private final Type type;

	private FireworkEffect(List<Color> colors, Type type) {
		this.colors = colors;
		this.type = type;
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public String toString() {
		return type + " " + colors;
	}

	public static final class Builder {
		private final List<Color> colors = new ArrayList<>();
		private Type type = Type.BALL;

		public Builder withColor(Color color) {
			colors.add(color);
			return this;
		}

		public Builder with(Type type) {
			this.type = type;
			return this;
		}

		/**
		 * Builds an effect even with no colours, unlike Bukkit, which rejects a colourless effect.
		 */
		public FireworkEffect build() {
			return new FireworkEffect(new ArrayList<>(colors), type);
		}
	}
}
