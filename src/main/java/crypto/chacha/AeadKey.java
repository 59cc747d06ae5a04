package crypto.chacha;

/** An AEAD key: key material with the parameters that determine its output prefix. */
public abstract class AeadKey {}
