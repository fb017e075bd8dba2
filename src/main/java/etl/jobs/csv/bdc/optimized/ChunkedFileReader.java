package etl.jobs.csv.bdc.optimized;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * ChunkedFileReader -- Splits large files into chunks and reads them.
 *
 * <h3>Strategy</h3>
 * <p>Divides file into ~64MB chunks (configurable) aligned to line boundaries.
 * Each chunk can be read independently of the others.
 */
public class ChunkedFileReader {
    
    /** Default chunk size: 64MB */
    private static final int DEFAULT_CHUNK_SIZE = 64 * 1024 * 1024;
    
    /** Size of the look-ahead window when searching for a line break: 8KB */
    private static final int BUFFER_SIZE = 8192;
    
    private final Path filePath;
    private final long fileSize;
    private final int targetChunkSize;
    
    /**
     * Represents a chunk of the file.
     */
    public static class FileChunk {
        public final int index;
        public final long offset;
        public final long length;
        
        public FileChunk(int index, long offset, long length) {
            this.index = index;
            this.offset = offset;
            this.length = length;
        }
        
        @Override
        public String toString() {
            return String.format("Chunk[%d: offset=%d, length=%d (%.2f MB)]",
                index, offset, length, length / (1024.0 * 1024));
        }
    }
    
    /**
     * Create reader for a file with default chunk size (64MB).
     */
    public ChunkedFileReader(Path filePath) throws IOException {
        this(filePath, DEFAULT_CHUNK_SIZE / (1024 * 1024));
    }
    
    /**
     * Create reader with custom chunk size.
     *
     * @param filePath CSV file path
     * @param targetChunkSizeMB desired chunk size in MB
     */
    public ChunkedFileReader(Path filePath, int targetChunkSizeMB) throws IOException {
        this.filePath = filePath;
        this.fileSize = filePath.toFile().length();
        this.targetChunkSize = targetChunkSizeMB * 1024 * 1024;
    }
    
    /**
     * Split file into chunks aligned to line boundaries.
     *
     * <p>Each chunk will start at the beginning of a line and end at the end of a line
     * (where possible) to ensure complete line processing.
     *
     * @return list of file chunks
     * @throws IOException if file cannot be read
     */
    public List<FileChunk> splitIntoChunks() throws IOException {
        List<FileChunk> chunks = new ArrayList<>();
        
        if (fileSize == 0) {
            return chunks;
        }
        
        long currentOffset = 0;
        int chunkIndex = 0;
        
        try (RandomAccessFile raf = new RandomAccessFile(filePath.toFile(), "r");
             FileChannel channel = raf.getChannel()) {
            
            while (currentOffset < fileSize) {
                long remainingBytes = fileSize - currentOffset;
                long chunkSize = Math.min(targetChunkSize, remainingBytes);
                
                // If this would be the last chunk and it's small enough, make it the last
                if (remainingBytes <= targetChunkSize * 1.1) {
                    chunks.add(new FileChunk(chunkIndex++, currentOffset, remainingBytes));
                    break;
                }
                
                // Find a line break near the target chunk size
                long safeBoundary = findSafeChunkBoundary(channel, currentOffset, chunkSize);
                // Chunks are contiguous: each starts exactly where the previous one ended.
                chunks.add(new FileChunk(chunkIndex++, currentOffset, safeBoundary - currentOffset));
                currentOffset = safeBoundary;
            }
        }
        
        return chunks;
    }
    
    /**
     * Find a place to split a chunk at a line boundary.
     *
     * <p>Strategy: Read ahead from the target position and find the first line break
     * that is not inside a quoted field.
     */
    private long findSafeChunkBoundary(FileChannel channel, long chunkStart, long targetSize) 
            throws IOException {
        
        // Scanning starts at the target offset. A chunk is therefore at least targetSize bytes and
        // at most targetSize + BUFFER_SIZE bytes.
        long targetOffset = chunkStart + targetSize;
        long scanEnd = Math.min(targetOffset + BUFFER_SIZE, channel.size());
        
        ByteBuffer buffer = ByteBuffer.allocate((int)(scanEnd - targetOffset));
        channel.position(targetOffset);
        channel.read(buffer);
        buffer.flip();
        
        // Scan for the first newline
        int pos = 0;
        // Quote state is counted from the chunk start, which is the start of a row, up to the
        // target offset.
        boolean inQuotes = false;
        ByteBuffer prefix = ByteBuffer.allocate(BUFFER_SIZE);
        for (long p = chunkStart; p < targetOffset; ) {
            prefix.clear().limit((int) Math.min(BUFFER_SIZE, targetOffset - p));
            int read = channel.read(prefix, p);
            if (read == -1) break;
            for (int i = 0; i < read; i++) {
                if (prefix.get(i) == '"') inQuotes = !inQuotes;
            }
            p += read;
        }
        
        while (buffer.hasRemaining()) {
            byte b = buffer.get();
            // pos counts the newline too, so the returned offset is just past it. The newline
            // stays in the earlier chunk.
            pos++;
            
            // Handle quoted fields (don't split on newlines inside quotes)
            if (b == '"') {
                // A doubled quote toggles twice and leaves the state unchanged.
                inQuotes = !inQuotes;
                continue;
            }
            
            if (b == '\n' && !inQuotes) {
                // Found safe boundary
                return targetOffset + pos;
            }
        }
        
        // If no newline found, split at the end of the scanned window
        return scanEnd;
    }
    
    /**
     * Read a chunk and return as byte array.
     *
     * @param chunk the chunk to read
     * @return byte array containing chunk data
     * @throws IOException if read fails
     */
    public byte[] readChunk(FileChunk chunk) throws IOException {
        // Each call opens its own handle, so calls share no channel position.
        try (RandomAccessFile raf = new RandomAccessFile(filePath.toFile(), "r");
             FileChannel channel = raf.getChannel()) {
            
            // The cast requires the chunk length to fit in an int.
            ByteBuffer buffer = ByteBuffer.allocate((int) chunk.length);
            channel.position(chunk.offset);
            
            int bytesRead = 0;
            // FileChannel.read may return fewer bytes than requested, so reading loops until the
            // chunk is full or EOF is reached.
            while (bytesRead < chunk.length) {
                int read = channel.read(buffer);
                if (read == -1) break;
                bytesRead += read;
            }
            
            // The backing array is exactly chunk.length long. Any bytes past EOF are left as
            // zeros.
            return buffer.array();
        }
    }
    
    /**
     * Read a chunk as lines.
     *
     * @param chunk the chunk to read
     * @return list of lines in the chunk
     * @throws IOException if read fails
     */
    public List<String> readChunkAsLines(FileChunk chunk) throws IOException {
        byte[] data = readChunk(chunk);
        // Malformed UTF-8, such as a sequence cut at a mid-line boundary, decodes to U+FFFD.
        String content = new String(data, StandardCharsets.UTF_8);
        
        List<String> lines = new ArrayList<>();
        int start = 0;
        int len = content.length();
        
        for (int i = 0; i < len; i++) {
            if (content.charAt(i) == '\n') {
                // The '\n' is dropped but a preceding '\r' is kept. Every '\n' splits a line,
                // including one inside quotes.
                lines.add(content.substring(start, i));
                start = i + 1;
            }
        }
        
        // Add remainder if not empty
        if (start < len) {
            lines.add(content.substring(start));
        }
        
        return lines;
    }
    
    /**
     * Get file size in bytes.
     */
    public long getFileSize() {
        return fileSize;
    }
    
    /**
     * Get estimated number of chunks.
     */
    public int getChunkCount(int targetChunkSizeMB) {
        // The long literal avoids int overflow. The estimate ignores the 1.1 tail rule and
        // boundary shifts: 150 MB at 64 MB gives ceil(2.34) = 3.
        long targetBytes = targetChunkSizeMB * 1024L * 1024;
        return (int) Math.ceil((double) fileSize / targetBytes);
    }
}
