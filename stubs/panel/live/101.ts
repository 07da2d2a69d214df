stand-in stream 101
