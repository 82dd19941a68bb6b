/**
 * Loads a resource of zero-terminated strings and indexes it for random access. load fills data,
 * and readIndex must come next to read the header and record where each string begins; only then
 * can decodeString copy a string into the shared buffer. Some strings are flagged as group starts,
 * and decodeString addresses a string by group plus position within that group.
 */
public final class StringTable
   {
      public GameDisplay loader;
      public byte[] data;
      public char[] buffer;
      public int[] offsets;
      public short[] indices;
      public int count, cursor, markerCount;

      static
      {
         byte[] placeholderImg1 = new byte[]{
               (byte)0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a,
               0x00, 0x00, 0x00, 0x0d, 0x49, 0x48, 0x44, 0x52,
               0x00, 0x00, 0x00, 0x22, 0x00, 0x00, 0x00, 96,
               0x04, 0x03, 0x00, 0x00, 0x00, (byte)0x8a, (byte)0xf9, (byte)0xbd,
               (byte)0x96, 0x00, 0x00, 0x00, 0x30, 0x50, 0x4c, 0x54,
               0x45 };
      
         byte[] placeholderImg2 = new byte[]{
               0x00, 0x00, 0x00, 0x01, 0x74, 0x52, 0x4e, 0x53,
               0x00, 0x40, (byte)0xe6, (byte)0xd8, 0x66 };
      
         byte[] placeholderImg3 = new byte[]{
               0x00, 0x00, 0x00, 0x00, 0x49, 0x45, 0x4e, 0x44,
               (byte)0xae, 0x42, 0x60, (byte)0x82 };
      }
   
      public StringTable(GameDisplay loader)
      {
         this.loader = loader;
      }
   
      public final void load(String name)
      {
         data = loader.loadBytes(name);
      }
   
      public final int skipString()
      {
         // Returns the string's start and leaves cursor just past its zero byte; for example,
         // cursor 8 over "AB\0" returns 8 and moves cursor to 11.
         int index = cursor;
         while(data[cursor] != 0)
            cursor ++;
         cursor ++;
         return index;
      }
   
      // Each byte holds 7 high bits in bits 1..7 and the lowest bit in bit 0.
      public final int readInt(int offset)
      {
        int hi, lo;
        hi = (data[offset] >> 1) & 0x7f;
        hi += ((data[offset + 1] >> 1) & 0x7f) << 8;
        hi += ((data[offset + 2] >> 1) & 0x7f) << 16;
        hi += ((data[offset + 3] >> 1) & 0x7f) << 24;
        // Shifting the high bits left by one and adding each byte's bit 0 rebuilds the four bytes
        // as a little-endian int: bytes 05 03 00 00 give 0x0305, which is 773.
        lo = hi << 1;
        lo += data[offset] & 0x1;
        lo += (data[offset + 1] & 0x1) << 8;
        lo += (data[offset + 2] & 0x1) << 16;
        lo += (data[offset + 3] & 0x1) << 24;

         return lo;
      }
   
      public final void readIndex()
      {
         int k = 0;
         // The header holds the string count at offset 0 and the group-start count at offset 4;
         // entries begin at offset 8.
         count = readInt(0);
         offsets = new int[count];
         markerCount = readInt(4);
         indices = new short[markerCount];
         cursor = 8;
      
         for(int j = 0; j < count; j ++)
         {
            // A leading byte 1 marks the entry as a group start. Its position goes into indices,
            // and the marker is skipped so the offset points at the text itself. There must be no
            // more marked entries than markerCount.
            if(data[cursor] == 1)
            {
               
               indices[k++] = (short)j;
               cursor++;
            }
         
            offsets[j] = skipString();
         }
      
         // Holds one decoded string plus its terminator, so a string longer than 127 bytes does
         // not fit.
         buffer = new char[128];
      }
   
      public final int decodeString(int itemIndex, int markerIndex)
      {
         // For example, indices[2] = 40 with itemIndex 3 selects string 43.
         int i = itemIndex + indices[markerIndex];
         int j = 0;
         int k = offsets[i];
      
         for(byte byte0; (byte0 = data[k + j]) != 0; j ++)
         {
            // The low 7 bits give the character, and a byte with its top bit set adds 134, so 0xE1
            // decodes to 97 + 134 = 231.
            buffer[j] = (char)(byte0 & 0x7F);
            if(byte0 < 0)
               buffer[j] += 134;
         }
      
         // The returned length excludes this terminating zero.
         buffer[j] = 0;
         return j;
      }
   }
