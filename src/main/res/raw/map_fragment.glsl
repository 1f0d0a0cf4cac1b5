precision mediump float;
// aPointSize > 0 draws the vertex colour, 0 (the default) samples the texture on unit 0.
uniform sampler2D uTexture;
uniform float aPointSize;
varying vec2 vCoordinate;
varying vec4 vColor;

void main() {
    if (aPointSize > 0.0) {
        gl_FragColor = vColor;
    } else {
        gl_FragColor = texture2D(uTexture, vCoordinate);
    }
}
