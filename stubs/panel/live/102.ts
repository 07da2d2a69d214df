stand-in stream 102
