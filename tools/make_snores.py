#!/usr/bin/env python3
"""Generate the four short snore-like WAV assets (mono, 8 kHz, 16-bit PCM).

Each sound is low-pass filtered noise shaped by a slow breathing envelope and
amplitude-modulated by a low "rumble" tone. Deterministic (seeded), nothing fetched.
Run from anywhere: writes into ../src/main/assets relative to this script.
"""
import math
import os
import random
import struct
import wave

RATE = 8000
OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), "..", "src", "main", "assets")

# name, seconds, rumble frequency (Hz), breaths, loudness, low-pass smoothing, seed
SNORES = [
    ("snore_soft.wav", 2.0, 45.0, 1, 0.35, 0.08, 1),
    ("snore_deep.wav", 3.0, 32.0, 1, 0.60, 0.05, 2),
    ("snore_rhythmic.wav", 3.5, 55.0, 2, 0.50, 0.10, 3),
    ("snore_heavy.wav", 4.0, 38.0, 2, 0.80, 0.06, 4),
]


def make(name, seconds, freq, breaths, loud, alpha, seed):
    rnd = random.Random(seed)
    n = int(RATE * seconds)
    frames = bytearray()
    lp = 0.0
    lp2 = 0.0
    for i in range(n):
        t = i / RATE
        # breathing envelope: inhale (snore) portion of each cycle, quiet exhale
        phase = (t * breaths / seconds) % 1.0
        if phase < 0.6:
            env = math.sin(math.pi * phase / 0.6) ** 2
        else:
            env = 0.08 * math.sin(math.pi * (phase - 0.6) / 0.4)
        # rough rumble: noise, low-passed twice, modulated by a low tone and its harmonic
        lp += alpha * (rnd.uniform(-1.0, 1.0) - lp)
        lp2 += alpha * (lp - lp2)
        rumble = 0.6 + 0.4 * math.sin(2 * math.pi * freq * t) + 0.2 * math.sin(4 * math.pi * freq * t)
        sample = (6.0 * lp2 * rumble + 0.25 * math.sin(2 * math.pi * freq * t)) * env * loud
        sample = max(-1.0, min(1.0, sample))
        frames += struct.pack("<h", int(sample * 32000))
    path = os.path.join(OUT, name)
    with wave.open(path, "wb") as w:
        w.setnchannels(1)
        w.setsampwidth(2)
        w.setframerate(RATE)
        w.writeframes(bytes(frames))
    return path


if __name__ == "__main__":
    os.makedirs(OUT, exist_ok=True)
    for spec in SNORES:
        p = make(*spec)
        print(os.path.normpath(p), os.path.getsize(p))
