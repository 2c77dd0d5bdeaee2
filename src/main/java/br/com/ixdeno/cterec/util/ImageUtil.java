/*
 * Crops, scales, rotates, converts, reads and writes images, and scans rows or columns to find
 * where an image has non-white content. The histogram methods reduce each row or column to a sum
 * of differences from white. They return alternating start and end positions of consecutive
 * non-white runs. The split methods take such a list and cut the image into bands at least
 * maxheight long; extractWithourBorder chains generateHistom with a crop. The class has no fields.
 */
package br.com.ixdeno.cterec.util;

import java.awt.Color;
import java.awt.geom.AffineTransform;
import java.awt.image.AffineTransformOp;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorConvertOp;
import java.awt.image.RescaleOp;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Vector;

import javax.imageio.ImageIO;

public class ImageUtil {

	

	/**
	 * Rightmost 400-pixel strip at full height; an image narrower than 400 makes getSubimage
	 * throw.
	 */
	public BufferedImage extractSerieNum(BufferedImage buff){
		return buff.getSubimage(
				buff.getWidth()-400, 
				0, 
				400, 
				buff.getHeight());
	}
	
	/**
	 * Converts an image into a binary (black and white) image
	 */
	public BufferedImage convert (BufferedImage src){
		
		// TYPE_BYTE_BINARY stores one bit per pixel, so converting into its color space leaves
		// only black and white.
		BufferedImage dest = new BufferedImage(src.getWidth(), src.getHeight(), 
												 BufferedImage.TYPE_BYTE_BINARY);
		
		ColorConvertOp op = new ColorConvertOp(src.getColorModel().getColorSpace(),
											   dest.getColorModel().getColorSpace(), null);
		op.filter(src, dest);
		return dest;
	}
	
	/**
	 * Takes a block 400 wide starting at the horizontal centre and covering the lower half; for
	 * width 1000 that is columns 500 to 899, so widths below about 800 throw.
	 */
	public BufferedImage extractIM(BufferedImage buff){
		return buff.getSubimage(
				buff.getWidth()/2	, 
				(buff.getHeight()/2), 
				400, 
				buff.getHeight()/2);
	}
	
	/**
	 * Right half at full height; with an odd width the last column is dropped, e.g. width 801
	 * gives x 400 and width 400.
	 */
	public BufferedImage getHalfMiddle(BufferedImage bufferedImage) {
		return bufferedImage.getSubimage(
				bufferedImage.getWidth()/2, 0, 
				bufferedImage.getWidth()/2, 
				bufferedImage.getHeight());
	}
	
	public BufferedImage extractEmitente(BufferedImage buff){
		return buff.getSubimage(
				0, 
				0, 
				buff.getWidth()/2, 
				buff.getHeight()/2);
	}
	
	/**
	 * Rotates 180 degrees about the centre; nearest-neighbour copies pixels without blending them.
	 */
	public BufferedImage rotateImage(BufferedImage buff){
		AffineTransformOp transform = new AffineTransformOp(
				AffineTransform.getRotateInstance(Math.PI, buff.getWidth()/2, buff.getHeight()/2), 
				AffineTransformOp.TYPE_NEAREST_NEIGHBOR);
		return transform.filter(buff, null);  
	}
	
	public BufferedImage convertToMono(BufferedImage buff){
		// Multiplies every sample by 1.25 with no offset, and RescaleOp clamps results at the
		// maximum value.
		BufferedImageOp transform = new RescaleOp(1.25f, 0.0f, null);		
		
		return transform.filter(buff, null); 
	}
	
    public BufferedImage loadImage(byte[] bytes) throws IOException {
        return ImageIO.read(new ByteArrayInputStream(bytes));
    }
    
	
	public BufferedImage scaleImage(BufferedImage buff){
		AffineTransform transform = AffineTransform.getScaleInstance(0.5, 0.5);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);		
		
		return op.filter(buff, null); 
	}
	
	public BufferedImage findBarcode(BufferedImage img){
		
		return null;
	
	}
	
	public BufferedImage scaleImageTo300DPI(BufferedImage buff){
		// For example, height 6400 gives factor 0.5 and an output height of 3200; height 1600
		// gives 2.0, for an output height of 3200 as well.
		double factor = 0.0;
		double height300dpi = 3200.0;
		if (buff.getHeight()>=height300dpi){
			factor = height300dpi/buff.getHeight();
		}
		else{
			factor = height300dpi/buff.getHeight();
		}
		
		AffineTransform transform = AffineTransform.getScaleInstance(factor, factor);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);		
		
		return op.filter(buff, null); 
	}
	
	
	/**
	 * Scales so the width becomes 2500, e.g. width 5000 gives factor 0.5; the height follows in
	 * proportion.
	 */
	public BufferedImage scaleImageToHeight300DPI(BufferedImage buff){
		System.out.println("w img:" + buff.getWidth());
		System.out.println("h img:" + buff.getHeight());
		double factor = 0.0;
		double width300dpi = 2500.0;
		if (buff.getWidth()>=width300dpi){
			factor = width300dpi/buff.getWidth();
		}
		else{
			factor = width300dpi/buff.getWidth();
		}
		System.out.println("factor:"+factor);
		AffineTransform transform = AffineTransform.getScaleInstance(factor, factor);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);		
		
		return op.filter(buff, null); 
	}
	
	public BufferedImage scaleImageQuarter(BufferedImage buff){
		// Each side is multiplied by 0.35, which leaves about an eighth of the pixels.
		AffineTransform transform = AffineTransform.getScaleInstance(0.35, 0.35);
		AffineTransformOp op = new AffineTransformOp(transform, AffineTransformOp.TYPE_NEAREST_NEIGHBOR);		
		
		return op.filter(buff, null); 
	}
	
    /**
     * Returns null when reading throws, and ImageIO.read also returns null for formats it cannot
     * decode.
     */
    public BufferedImage loadImage(File file) {
    	BufferedImage sourceImage = null;
        try {
            sourceImage = ImageIO.read(file);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return sourceImage;
    }
 
    /**
     * Write errors are printed, not thrown, so the caller cannot tell that a write failed.
     */
    public synchronized void writeImage(BufferedImage sourceImage, File file) {
        try {
            ImageIO.write(sourceImage, "jpg", file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Encodes to JPEG in memory; returns null if encoding throws.
     */
    public byte[] writeImage(BufferedImage sourceImage) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ImageIO.write(sourceImage, "jpg", baos);
            baos.flush();
            byte[] data = baos.toByteArray();
            baos.close();
            return data;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
	
	/**
	 * Does the same run detection as generateHistom, but over columns (x) instead of rows.
	 */
	public Vector<Integer> generateHistomHorizontal(BufferedImage image) {
		Vector<Integer> table = new Vector<Integer>();
		Vector<Integer> positions = new Vector<Integer>();
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		for(int i=0; i < width; i++){
			int sum = 0;
			for(int j=0; j < height; j++){
				int rgb = image.getRGB(i, j);
				sum += Color.WHITE.getRGB() - rgb;
			} 
			
			if (sum!=0){
				positions.add(i);
			}
		}
		
		int sizeseq = 0;
		if (positions.isEmpty()){
			return new Vector<Integer>();
		}
		int initialpos = positions.get(0);
		int pos1 = 0, pos0 = 0;
		
		positions.add(image.getWidth()+100);
		
		for (int i=1; i<positions.size(); i++){
			pos0 = positions.get(i-1);
			pos1 = positions.get(i);
			
			if ((pos0+1)!=(pos1)){
				table.add(initialpos);
				table.add(pos0);
				
				initialpos = pos1;
				sizeseq=0;
			}
			else{
				sizeseq++;
			}
			
		}
		return table;
	}
	
	/**
	 * For each row, sums Color.WHITE.getRGB() minus every pixel's ARGB value; an all-white row
	 * sums to zero and is skipped, and every other row is recorded. Consecutive recorded rows are
	 * then merged into start,end pairs, e.g. non-white rows 3,4,5,9 give [3,5,9,9].
	 */
	public Vector<Integer> generateHistom(BufferedImage image) {
		Vector<Integer> table = new Vector<Integer>();
		Vector<Integer> positions = new Vector<Integer>();
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		for(int j=0; j < height; j++){
			int sum = 0;
			for(int i=0; i < width; i++){
				int rgb = image.getRGB(i, j);
				sum += Color.WHITE.getRGB() - rgb;
			} 
			
			if (sum!=0){
				positions.add(j);
			}
		}
		
		int sizeseq = 0;
		if (positions.isEmpty()){
			return new Vector<Integer>();
		}
		int initialpos = positions.get(0);
		int pos1 = 0, pos0 = 0;
		
		// The sentinel sits 100 past the last index, so it always breaks the final run and that
		// run's pair is emitted inside the loop.
		positions.add(image.getHeight()+100);
		
		for (int i=1; i<positions.size(); i++){
			pos0 = positions.get(i-1);
			pos1 = positions.get(i);
			
			if ((pos0+1)!=(pos1)){
				table.add(initialpos);
				table.add(pos0);
				
				initialpos = pos1;
				sizeseq=0;
			}
			else{
				sizeseq++;
			}
			
		}
		return table;
	}

	/**
	 * Returns the last row with a negative sum, because later matches overwrite linenegative;
	 * returns 0 when no row qualifies.
	 */
	public int firstNegativeHistom(BufferedImage image) {
		Vector<Integer> positions = new Vector<Integer>();
		
		int width = image.getWidth();
		int height = image.getHeight();
		int linenegative=0;
		for(int j=0; j < height; j++){
			int sum = 0;
			for(int i=0; i < width; i++){
				int rgb = image.getRGB(i, j);
				sum += Color.WHITE.getRGB() - rgb;
			} 
			
			if (sum!=0){
				positions.add(j);
			}
			
			if (sum<0){
				linenegative = j;
			}
		}
		return linenegative;
	}
	
	/**
	 * Returns the first row with a non-zero sum, latched by once; the result is 0 both when row 0
	 * qualifies and when no row does.
	 */
	public int firstNegativeNonZero(BufferedImage image) {
		Vector<Integer> positions = new Vector<Integer>();
		
		int width = image.getWidth();
		int height = image.getHeight();
		int linenonzero=0;
		boolean once = true;
		for(int j=0; j < height; j++){
			int sum = 0;
			for(int i=0; i < width; i++){
				int rgb = image.getRGB(i, j);
				sum += Color.WHITE.getRGB() - rgb;
			} 
			
			if (sum!=0){
				positions.add(j);
			}
			
			if (sum!=0&&once){
				linenonzero = j;
				once = false;
			}
		}
		return linenonzero;
	}
	
	/**
	 * Same as generateHistom, but prints each row's sum and each run with its length.
	 */
	public Vector<Integer> generateSmallHistom(BufferedImage image) {
		Vector<Integer> table = new Vector<Integer>();
		Vector<Integer> positions = new Vector<Integer>();
		
		int width = image.getWidth();
		int height = image.getHeight();
		
		for(int j=0; j < height; j++){
			int sum = 0;
			for(int i=0; i < width; i++){
				int rgb = image.getRGB(i, j);
				sum += Color.WHITE.getRGB() - rgb;
			} 
			System.out.println(j);
			System.out.println(sum);
			if (sum!=0){
				positions.add(j);
			}
		}
		
		int sizeseq = 0;
		if (positions.isEmpty()){
			return new Vector<Integer>();
		}
		int initialpos = positions.get(0);
		int pos1 = 0, pos0 = 0;
		
		positions.add(image.getHeight()+100);
		
		for (int i=1; i<positions.size(); i++){
			pos0 = positions.get(i-1);
			pos1 = positions.get(i);
			
			if ((pos0+1)!=(pos1)){
				System.out.println(initialpos+" - "+pos0+ ": size "+sizeseq);
				table.add(initialpos);
				table.add(pos0);
				
				initialpos = pos1;
				sizeseq=0;
			}
			else{
				sizeseq++;
			}
			
		}
		return table;
	}
	
	
	/**
	 * Split the Image vertically into the sections of the histogram
	 * that are at least maxheight tall
	 * @return vector of BufferedImage splitted
	 */
	public Vector<BufferedImage> splitImageForHistogram(BufferedImage image, Vector<Integer> histom, int maxheight) {
		if (histom.isEmpty()){
			return null;
		}
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		Vector<Integer> positions = new Vector<Integer>();
		int diff;
		// Keeps each start,end pair whose end minus start is at least maxheight, e.g. [3,5,20,300]
		// with maxheight 100 keeps only [20,300]; returns null when none is kept.
		for (int i=1; i < histom.size(); i++,i++) {
			diff = histom.get(i)-histom.get(i-1);
			if (diff >= maxheight){
				positions.add((histom.get(i-1)));
				positions.add((histom.get(i)));
			}
		}
		
		if (positions.size()<=0){
			return null;
		}
		
		// The first image spans from 10 below the first kept start down to the last kept end, then
		// each kept band follows on its own. With [20,300] that gives y 30 height 270, then y 20
		// height 280.
		images.add(
				image.getSubimage(
						0, 
						positions.get(0)+ 10, 
						image.getWidth(), 
						positions.get(positions.size()-1)-positions.get(0)- 10));
		
		int sectionHeight;
		for (int i=1; i < positions.size(); i++,i++) {
			sectionHeight = positions.get(i)-positions.get(i-1);
			images.add(
					image.getSubimage(0, 
							positions.get(i-1), 
							image.getWidth(),
							sectionHeight)
					);
		}
		return images;
	}
	
	/**
	 * Split the Image horizontally
	 * @return vector of BufferedImage splitted
	 */
	public Vector<BufferedImage> splitImageForHistogramHorizontal(BufferedImage image, Vector<Integer> histom, int maxheight) {
		if (histom.isEmpty()){
			return null;
		}
		Vector<BufferedImage> images = new Vector<BufferedImage>();
		Vector<Integer> positions = new Vector<Integer>();
		int diff;
		// Walks the pairs from the end and inserts kept ones at the front, so positions stays in
		// ascending order.
		for (int i=histom.size()-1; i >= 1; i--,i--) {
			diff = histom.get(i)-histom.get(i-1);
			if (diff >= maxheight){
				positions.insertElementAt((histom.get(i)),0);
				positions.insertElementAt((histom.get(i-1)),0);
			}
		}
		
		// The first run starts at 0, keeping the pairs. For histom [100,400] with maxheight 200
		// this gives [0,400]: a first image at x=10 that is 390 wide, then x=0 that is 400 wide.
		if (!positions.isEmpty() && !positions.contains(0)){
			positions.set(0,0);
		}
		
		if (positions.size()<=0){
			return null;
		}
		
		images.add(
				image.getSubimage(
						positions.get(0)+ 10,
						0, 
						positions.get(positions.size()-1)-positions.get(0)- 10, 
						image.getHeight()));
		
		int sectionWidth;
		for (int i=1; i < positions.size(); i++,i++) {
			sectionWidth = positions.get(i)-positions.get(i-1);
			images.add(
					image.getSubimage(positions.get(i-1),
							0, 
							sectionWidth,
							image.getHeight())
					);
		}
		return images;
	}
	
	/**
	 * Crops from the first to the last non-white row inclusive, hence the +1; an all-white image
	 * gives an empty histogram, so get(0) throws.
	 */
	public BufferedImage extractWithourBorder(BufferedImage imag){
		Vector<Integer> histom = generateHistom(imag);
		System.out.println(">>"+histom.toString());
		return imag.getSubimage(0, histom.get(0), 
				imag.getWidth(), 
				histom.get(histom.size()-1)-histom.get(0)+1);
	}
	
	
	
}
