package driven.example;

import java.util.Arrays;

import org.apache.spark.SparkConf;
import org.apache.spark.api.java.JavaPairRDD;
import org.apache.spark.api.java.JavaSparkContext;

import scala.Tuple2;

/** The README's example: counts the words of a text file, saves the counts, then counts the distinct words. */
public class WordCount
  {
  public static void main( String[] args )
    {
    SparkConf conf = new SparkConf().setAppName( "wordcount" ).setMaster( "local[2]" ).set( "spark.ui.enabled", "false" );
    JavaSparkContext context = new JavaSparkContext( conf );

    JavaPairRDD<String, Integer> counts = context.textFile( args[ 0 ] )
      .flatMap( line -> Arrays.asList( line.split( "\\s+" ) ) )
      .mapToPair( word -> new Tuple2<>( word, 1 ) )
      .reduceByKey( ( left, right ) -> left + right );

    counts.saveAsTextFile( args[ 1 ] );
    System.out.println( "distinct words: " + counts.count() );

    context.stop();
    }
  }
