package dev.escpos.core

/** The way the paper is cut. */
public enum class CutMode { Partial, Full }
