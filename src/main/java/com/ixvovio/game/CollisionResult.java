package com.ixvovio.game;

/**
 * Where a moving body first touches a tile or another sprite
 * (TileLayer.collide and TileLayer.sweepBody fill it in).
 */
public final class CollisionResult {

    /** Part of the move made before the contact, from 0 to 1024. */
    public int fraction;

    /** Fixed-point point of contact. */
    public int[] contact = new int[2];

    /** Fixed-point direction along the surface that was hit. */
    public int[] normal = new int[2];

    /** The sprite hit, or the probe standing for a tile. */
    public Sprite hitSprite;

    public boolean tileHit;

    /** Grid cell of the tile hit. */
    public int tileX;

    public int tileY;

    /** Team of the sprite hit. */
    public int otherTeam;
}
